/*
 * Integer counterpart of the float property: a Property typed to Integer whose constructor body
 * and set() are reached through call sites that InvokeDynamicSupport's bootstrap methods build on
 * first use. Seven cells of the static $$robo$linkage array hold the lazily linked bootstrap
 * handles, target handles and call sites. Each is linked once per class, and a linking error is
 * kept and thrown again on later calls. Construction with a name obtains per-instance data through
 * the initializing site before dispatching the constructor. set(T, Integer) reaches a private
 * method that unboxes and hands an int to the abstract setValue.
 */
package android.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class IntProperty<T> extends Property<T, Integer> implements ShadowedObject {

  // Lazily linked call sites and method handles, one cell per slot; a failed link is cached as its error.
  private static final AtomicReferenceArray<Linkage> $$robo$linkage = new AtomicReferenceArray<>(7);

  /**
   * Filled once per instance by $$robo$init and returned by $$robo$getData; left null if init
   * never runs.
   */
  public transient Object __robo_data__;

  /**
   * Empty method that the constructor call site's target handle points to, found by name in
   * linkage_findTargetMethod.
   */
  private void $$robo$$android_util_IntProperty$__constructor__(String name) {}

  /**
   * Implemented by subclasses; reached from set only after the Integer has been unboxed.
   */
  public abstract void setValue(T object, int value);

  /**
   * Unboxes with intValue, so a null Integer raises NullPointerException here before setValue
   * runs.
   */
  private final void $$robo$$android_util_IntProperty$set(T object, Integer value) {
    setValue(object, value.intValue());
  }

  private void __constructor__(String name) {
    $$robo$$android_util_IntProperty$__constructor__(name);
  }

  /**
   * Property learns Integer.class as the value type; init precedes the constructor dispatch so
   * per-instance data exists first.
   */
  public IntProperty(String name) {
    super(Integer.class, name);
    $$robo$init();
    $$robo$constructor(this, name);
  }

  @Override
  public void set(T object, Integer value) {
    // The static dispatcher takes the receiver as its first argument, matching (IntProperty,
    // Object, Integer)void.
    $$robo$set(this, object, value);
  }

  /**
   * Sets up data only; no constructor call site is used on this path.
   */
  public IntProperty() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // Skips creation when data already exists, keeping the first object on repeated calls.
    if (__robo_data__ == null) {
      __robo_data__ = $$robo$initializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Dispatches the constructor body through the Robolectric call site.
  private static void $$robo$constructor(IntProperty property, String name) {
    Linkage linkage;
    // The loop exits after at most one pass: keep either stores this Linkage or yields the one
    // another thread stored first, and a filled cell is never reset.
    while ((linkage = IntProperty.$$robo$linkage.get(0)) == null) {
      try {
        MethodHandle methodHandle = IntProperty.linkage_bootstrap();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "__constructor__";
        MethodType methodType = IntProperty.linkage_genericMethodType();
        MethodHandle targetMethod = IntProperty.linkage_findTargetMethod();
        // The five arguments line up with linkage_bootstrapType, ending with the target handle and
        // the int 0.
        CallSite callSite
            = (CallSite) Linkage.site(methodHandle, lookup, string, methodType, targetMethod, 0);
        linkage = Linkage.keep(0, callSite, null);
      } catch (LinkageError linkageError) {
        // Caching the error means a broken link fails the same way on every construction instead
        // of relinking.
        linkage = Linkage.keep(0, null, linkageError);
      }
    }
    CallSite callSite = (CallSite) linkage.get();
    try {
      // Argument and return types here are exactly (IntProperty, String)void, which invokeExact
      // requires; widening either declared parameter would throw WrongMethodTypeException.
      callSite.getTarget().invokeExact(property, name);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle linkage_bootstrap() {
    Linkage linkage;
    while ((linkage = IntProperty.$$robo$linkage.get(1)) == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "bootstrap";
        MethodType methodType = IntProperty.linkage_bootstrapType();
        MethodHandle methodHandle = lookup.findStatic(InvokeDynamicSupport.class, string, methodType);
        linkage = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        // Linkage.failure maps the reflective exception to a LinkageError before caching.
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Bootstrap signature: Lookup, String, MethodType, MethodHandle and int, returning CallSite;
   * findStatic throws NoSuchMethodException if InvokeDynamicSupport has no method of this type.
   */
  private static MethodType linkage_bootstrapType() {
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = Integer.TYPE;
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Type the constructor site must have; Linkage.site rejects a call site whose target type
   * differs.
   */
  private static MethodType linkage_genericMethodType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = IntProperty.class;
    parameters[1] = String.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle linkage_findTargetMethod() {
    Linkage linkage;
    while ((linkage = IntProperty.$$robo$linkage.get(2)) == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType methodType = IntProperty.linkage_findTargetMethodType();
        MethodHandle methodHandle
            = lookup.findSpecial(IntProperty.class, "$$robo$$android_util_IntProperty$__constructor__", methodType, IntProperty.class);
        linkage = Linkage.keep(2, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType linkage_findTargetMethodType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = String.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  // Dispatches set() through the Robolectric call site.
  private static void $$robo$set(IntProperty property, Object object, Integer value) {
    Linkage linkage;
    while ((linkage = IntProperty.$$robo$linkage.get(3)) == null) {
      try {
        // Cell 3 holds the set site; the bootstrap handle in cell 1 is shared with the constructor
        // site.
        MethodHandle methodHandle = IntProperty.linkage_bootstrap();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "set";
        MethodType methodType = IntProperty.linkage_genericMethodType0();
        MethodHandle targetMethod = IntProperty.linkage_findTargetMethod0();
        CallSite callSite
            = (CallSite) Linkage.site(methodHandle, lookup, string, methodType, targetMethod, 0);
        linkage = Linkage.keep(3, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }
    }
    CallSite callSite = (CallSite) linkage.get();
    try {
      // Declared types Object and Integer give invokeExact the (IntProperty, Object, Integer)void
      // it needs.
      callSite.getTarget().invokeExact(property, object, value);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType linkage_genericMethodType0() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = IntProperty.class;
    parameters[1] = Object.class;
    parameters[2] = Integer.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle linkage_findTargetMethod0() {
    Linkage linkage;
    while ((linkage = IntProperty.$$robo$linkage.get(4)) == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType methodType = IntProperty.linkage_findTargetMethodType0();
        // Binds the private unboxing set body, whose type becomes (IntProperty, Object,
        // Integer)void once the receiver is added.
        MethodHandle methodHandle
            = lookup.findSpecial(IntProperty.class, "$$robo$$android_util_IntProperty$set", methodType, IntProperty.class);
        linkage = Linkage.keep(4, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType linkage_findTargetMethodType0() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = Object.class;
    parameters[1] = Integer.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static Object $$robo$initializing(IntProperty property) {
    Linkage linkage;
    while ((linkage = IntProperty.$$robo$linkage.get(5)) == null) {
      try {
        // The init site is built by the bootstrapInit handle from cell 6, which takes no target or
        // int argument.
        MethodHandle methodHandle = IntProperty.linkage_bootstrap0();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "initializing";
        MethodType methodType = IntProperty.linkage_genericMethodType1();
        CallSite callSite
            = (CallSite) Linkage.site(methodHandle, lookup, string, methodType);
        linkage = Linkage.keep(5, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      }
    }
    CallSite callSite = (CallSite) linkage.get();
    try {
      // The cast fixes invokeExact's return type as Object to match (IntProperty)Object.
      return (Object) callSite.getTarget().invokeExact(property);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrapInit with the three-parameter type from
   * linkage_bootstrapType0 and caches it in cell 6.
   */
  private static MethodHandle linkage_bootstrap0() {
    Linkage linkage;
    while ((linkage = IntProperty.$$robo$linkage.get(6)) == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "bootstrapInit";
        MethodType methodType = IntProperty.linkage_bootstrapType0();
        MethodHandle methodHandle = lookup.findStatic(InvokeDynamicSupport.class, string, methodType);
        linkage = Linkage.keep(6, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType linkage_bootstrapType0() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType linkage_genericMethodType1() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = IntProperty.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Immutable pair; callers store either a value with a null error or a null value with an error.
   */
  private static final class Linkage {
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      super();
      this.value = value;
      this.error = error;
    }

    /**
     * Publishes into a cell only while it is still empty and returns whatever the cell holds
     * afterwards, so concurrent linkers agree on one result.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      $$robo$linkage.compareAndSet(cell, null, new Linkage(value, error));
      return $$robo$linkage.get(cell);
    }

    /**
     * Throws the stored error, so a cached failure resurfaces on every access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrapMethod, Object... arguments) {
      try {
        // arguments[2] is the MethodType the caller expects; the built call site's target must
        // carry exactly that type.
        Object made = bootstrapMethod.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        boolean bool = ((CallSite) made).getTarget().type().equals(arguments[2]);
        if (!bool) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error err) {
        throw err;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    @SuppressWarnings("unused")
    static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }
        boolean bool = bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class;
        if (!bool) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
      } catch (Error err) {
        throw err;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // Example: an IllegalAccessException without a cause becomes an IllegalAccessError whose
      // cause is that exception, while one whose cause is already a LinkageError returns that
      // cause.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError err;
      err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }
      err.initCause(e.getCause() != null ? e.getCause() : e);
      return err;
    }

    // Rethrows any throwable without wrapping it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Never returns normally; the RuntimeException result type lets callers write throw
      // Linkage.pass(t).
      throw (T) thrown;
    }
  }
}
