/*
 * Exposes a RippleForeground's opacity as an animatable float property. Setting a value stores it
 * in mOpacity and requests a redraw; reading returns mOpacity. The public setValue, get and
 * name-taking constructor reach their private $$robo$$ bodies only through CallSites bootstrapped
 * by Robolectric's InvokeDynamicSupport and linked on first use. Handles, call sites and link
 * failures live in nine static Linkage cells shared by all instances; the first entry stored in a
 * cell is kept. A second, argument-free bootstrap supplies each instance's data object.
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
public class RippleForeground$4 extends FloatProperty<RippleForeground> implements ShadowedObject {
  /**
   * Empty body reached through the cell 0 call site. constructorHandle looks it up by this exact
   * name and signature.
   */
  private void $$robo$$android_graphics_drawable_RippleForeground_4$__constructor__(final String name) {
  }

/**
 * Stores the animated value as the new opacity, then calls invalidateSelf so the drawable redraws
 * with it. For example, 0.25 leaves mOpacity at 0.25.
 */
private final void $$robo$$android_graphics_drawable_RippleForeground_4$setValue(final RippleForeground object, final float value) {
        object.mOpacity = value;
        object.invalidateSelf();
    }

/**
 * Returns mOpacity, autoboxed into a Float for the FloatProperty get contract.
 */
private final Float $$robo$$android_graphics_drawable_RippleForeground_4$get(final RippleForeground object) {
        return object.mOpacity;
    }

private void __constructor__(final String name) { $$robo$$android_graphics_drawable_RippleForeground_4$__constructor__(name); }RippleForeground$4(final String name) {
        super(name);
// Per-instance data is set up first, so __robo_data__ already exists when the constructor body
// runs through its call site.
$$robo$init();invokeConstructor(this, name);
    }

@Override
    public void setValue(final RippleForeground object, final float value) {
// Delegates to the call site in cell 3, whose target is the private $$robo$$ setValue method.
invokeSetValue(this, object, value);}

@Override
    public Float get(final RippleForeground object) {
// Delegates to the call site in cell 5 and returns its Float result unchanged.
return invokeGet(this, object);}

public RippleForeground$4() {
// The no-arg path only initializes per-instance data and never runs the cell 0 constructor call
// site.
$$robo$init();}

        
	protected void $$robo$init() {
		// Only the first call with an empty field reaches initSite; later calls keep the existing
		// object.
		if(__robo_data__ == null) {
			__robo_data__ = (java.lang.Object) initSite(this);
		}
	}
    
      	/**
      	 * Receives the object returned by the cell 7 init call site. It is transient, so Java
      	 * serialization leaves it out.
      	 */
      	public transient java.lang.Object __robo_data__;
public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}private static void invokeConstructor(
        RippleForeground$4 instance,
        String name) {    // linkage state
    // The fixed slot index for this helper. Slots are static, so the first successful link is
    // reused by every RippleForeground$4 instance.
    int cell = 0;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    // Empty slot means not yet linked. Concurrent first calls may each link, but keep stores only
    // one result.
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
        // The error is stored in the cell, so later calls rethrow it at once instead of attempting
        // to link again.
        linkage = Linkage.keep(cell, null, e);
      }
    }

    // invoke
    try {
      ((CallSite) linkage.get()).getTarget()
          .invokeExact(instance, name);
    } catch (Throwable e) {
      // Checked exceptions from the target escape unwrapped through pass.
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  /**
   * Cell 1 holds InvokeDynamicSupport.bootstrap for the constructor, setValue and get call sites.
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
        // Reflective failures are translated by failure into a LinkageError so they are stored and
        // rethrown like other link errors.
        linkage = Linkage.keep(cell, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    return (MethodHandle) linkage.get();
  }

  /**
   * Describes bootstrap's parameters: Lookup, name, site type, target handle and one int, which
   * receives the curried 0.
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
   * Linkage.site compares the bootstrapped target's type against this (receiver, name) to void
   * shape.
   */
  private static MethodType constructorSiteType() {
    // call site parameter types
    final Class<?>[] types = new Class<?>[] {
      RippleForeground$4.class,
      String.class,
    };

    return MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial binds the private method without virtual dispatch. The returned handle's type
   * gains a leading RippleForeground$4, matching the site type.
   */
  private static MethodHandle constructorHandle() {    // linkage state
    int cell = 2;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(cell,
            MethodHandles.lookup().findSpecial(
                RippleForeground$4.class,
                "$$robo$$android_graphics_drawable_RippleForeground_4$__constructor__",
                constructorHandleType(),
                RippleForeground$4.class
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
   * The float stays primitive because invokeExact requires the static types (RippleForeground$4,
   * RippleForeground, float) to match exactly.
   */
  private static void invokeSetValue(
        RippleForeground$4 instance,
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
      RippleForeground$4.class,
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
                RippleForeground$4.class,
                "$$robo$$android_graphics_drawable_RippleForeground_4$setValue",
                setValueHandleType(),
                RippleForeground$4.class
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
        RippleForeground$4 instance,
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
      // The Float cast fixes invokeExact's expected return type to getSiteType's Float, so the
      // exact-type check passes.
      return (Float) ((CallSite) linkage.get()).getTarget()
          .invokeExact(instance, object);
    } catch (Throwable e) {
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType getSiteType() {
    // call site parameter types
    final Class<?>[] types = new Class<?>[] {
      RippleForeground$4.class,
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
                RippleForeground$4.class,
                "$$robo$$android_graphics_drawable_RippleForeground_4$get",
                getHandleType(),
                RippleForeground$4.class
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
   * Linked with bootstrapInit and the site name initializing, which takes no target handle or
   * curried argument. The target maps the instance to its data object.
   */
  private static Object initSite(RippleForeground$4 instance) {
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

  /**
   * Cell 8 caches InvokeDynamicSupport.bootstrapInit, used only by initSite.
   */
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
      RippleForeground$4.class,
    };

    return MethodType.methodType(Object.class, types);
  }

  /**
   * Holds the outcome of one link step, either a value or the LinkageError that stopped it. The
   * array has nine slots, one per cell number from 0 to 8.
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
      // Compare-and-set from null means an occupied slot is never replaced. Returning the stored
      // entry lets a race loser use the winner's result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown on every call, so a failed link fails each use the same way.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * args[2] carries the expected site type, which the result's target type must equal. Any other
     * Throwable becomes BootstrapMethodError, while Errors pass through.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);

        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return result;
      } catch (Error e) {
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
     * A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError and NoSuchFieldException to
     * NoSuchFieldError; anything else becomes IncompatibleClassChangeError.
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

      // Keeps the underlying cause if present, otherwise the reflective exception, so diagnostics
      // retain the lookup failure.
      linkage.initCause(e.getCause() == null ? e : e.getCause());

      return linkage;
    }

    /**
     * Generic sneaky throw: erasure removes the cast, so any Throwable, checked or not, is
     * rethrown as is, and callers write throw only to end the path.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
  }
