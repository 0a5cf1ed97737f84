/*
 * Exposes RippleForeground.mTweenRadius as an animatable FloatProperty. setValue writes the float
 * and then calls invalidateSelf on the same object, and get returns the field boxed as a Float.
 * The constructor, setValue and get each run through a call site linked on first use from
 * InvokeDynamicSupport.bootstrap with a handle to the matching private $$robo$$ body, and the
 * site's target is what runs. Nine Linkage slots, shared by all instances, cache these sites and
 * handles or the LinkageError from a failed link. Each constructor calls $$robo$init, which fills
 * __robo_data__ once from the bootstrapInit site.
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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RippleForeground$2 extends FloatProperty<RippleForeground>
    implements ShadowedObject {

  RippleForeground$2(String name) {
    // super(name) hands the property name to FloatProperty before anything else. The linked
    // constructor body reached afterwards is empty, so name has no further effect here.
    super(name);
    $$robo$init();
    callConstructor(this, name);
  }

  @Override
  public void setValue(RippleForeground object, float value) { callSetValue(this, object, value);
  }

  @Override
  public Float get(RippleForeground object) { return callGet(this, object);
  }
      /**
       * Empty, so the linked constructor call adds no state.
       */
      private void $$robo$$android_graphics_drawable_RippleForeground_2$__constructor__(String name) {
      }
  private final void $$robo$$android_graphics_drawable_RippleForeground_2$setValue(RippleForeground object, float value) {
      // The write comes first so invalidateSelf runs with the new radius already stored.
      object.mTweenRadius = value;
      object.invalidateSelf();
    }
  private final Float $$robo$$android_graphics_drawable_RippleForeground_2$get(RippleForeground object) {
      // The float field is autoboxed to match the Float return of get and getImplType.
      return object.mTweenRadius;
    }

  private void __constructor__(String name) {
    // Calls the body directly as a private method, without going through any call site.
    $$robo$$android_graphics_drawable_RippleForeground_2$__constructor__(name);
  }

  public RippleForeground$2() {
    // Runs only the init step and skips the linked constructor call.
    $$robo$init(); }

  /**
   * Per-instance data from the initializing call; transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  @Override
  protected void $$robo$init() {
    // Only the first call fills the field; a repeat call on the same instance keeps that data.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = callInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  private static void callConstructor(RippleForeground$2 property, String name) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Links slot 0 once for all instances. The bootstrap receives the lookup, the name, the
        // full call type with receiver, the body handle and the int 0, in the order that
        // bootstrapType declares.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // Throwables from the target, checked or not, are rethrown unchanged through pass, so a
    // failure inside the body reaches the caller as it was.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(property, name);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  private static MethodHandle bootstrapHandle()  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Slots 0, 3 and 5 share this one handle, so a failure to find bootstrap breaks all three
        // linked calls.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType bootstrapType()  {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }
  private static MethodType constructorType()  {
    return MethodType.methodType(void.class, new Class[] {RippleForeground$2.class, String.class});
  }


  private static MethodHandle constructorImplHandle()  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial binds the private body with the receiver as its first parameter, turning
        // (String)void into (RippleForeground$2, String)void. That equals constructorType, which
        // site checks against.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RippleForeground$2.class, "$$robo$$android_graphics_drawable_RippleForeground_2$__constructor__", constructorImplType(), RippleForeground$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType constructorImplType()  {
    return MethodType.methodType(void.class, new Class[] {String.class});
  }

  private static void callSetValue(RippleForeground$2 property, RippleForeground rippleForeground, float value
  ) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // If this link fails, the stored LinkageError is thrown on every later setValue, so
        // animating the property keeps failing the same way.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueType(), setValueImplHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    // setValueType declares float.class, so the value goes through invokeExact as a primitive;
    // declaring Float would not match this call.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(property, rippleForeground, value);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType setValueType()  {
    return MethodType.methodType(void.class, new Class[] {RippleForeground$2.class, RippleForeground.class, float.class});
  }
  private static MethodHandle setValueImplHandle()  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // (RippleForeground, float)void with the receiver prepended matches setValueType.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RippleForeground$2.class, "$$robo$$android_graphics_drawable_RippleForeground_2$setValue", setValueImplType(), RippleForeground$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType setValueImplType()  {
    return MethodType.methodType(void.class, new Class[] {RippleForeground.class, float.class});
  }


  private static Float callGet(RippleForeground$2 property, RippleForeground rippleForeground)  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // The site is named get, and its type (RippleForeground$2, RippleForeground)Float must
        // equal getValueType exactly, as site checks.
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getValueType(), getImplHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast to Float must match the Float return in getValueType, or invokeExact fails.
      return (Float) ((CallSite) linked.get()).getTarget().invokeExact(property, rippleForeground);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  private static MethodType getValueType()  {
    return MethodType.methodType(Float.class, new Class[] {RippleForeground$2.class, RippleForeground.class});
  }
  private static MethodHandle getImplHandle()  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        // Slot 6 holds the get body handle; its type (RippleForeground)Float plus the receiver
        // gives getValueType.
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(RippleForeground$2.class, "$$robo$$android_graphics_drawable_RippleForeground_2$get", getImplType(), RippleForeground$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType getImplType()  {
    return MethodType.methodType(Float.class, new Class[] {RippleForeground.class});
  }

  private static Object callInitializing(RippleForeground$2 property) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Slot 7 uses bootstrapInit with only the lookup, name and type. Its target returns the
        // data object stored in __robo_data__.
        linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(property);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
  private static MethodHandle initBootstrapHandle()  {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        // Looked up separately from slot 1 because bootstrapInit has the shorter three-parameter
        // type.
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType initBootstrapType()  {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }
  private static MethodType initializingType()  {
    return MethodType.methodType(Object.class, new Class[] {RippleForeground$2.class});
  }

  // Per-slot cache of linked call sites and handles; a failed link is kept and rethrown on every use.
  private static final class Linkage {
    /**
     * Nine slots, indices 0 to 8; each linked item owns one index, and the size must cover the
     * highest.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored in a slot wins.
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet only fills an empty slot, so an error stored first is never replaced by a
      // later success.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // Every call made here stores either a value or an error, so a non-null error means the slot
      // failed to link.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is always the expected MethodType here; a site whose target has a different
        // type fails with WrongMethodTypeException.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The bootstrap result is converted through the identity handle of the class at
        // arguments[2]; a result of another type ends in BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    // Maps a reflective lookup failure to the linkage error the JVM would raise.
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as it is instead of being wrapped a second time.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // Uses the underlying cause when there is one and otherwise the exception itself. For
      // example, an IllegalAccessException without a cause becomes an IllegalAccessError caused by
      // that exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Never returns normally; the RuntimeException return type only lets callers write throw
      // pass(t).
      throw (T) thrown;
    }
  }
}
