/*
 * Gives each instance a per-object data value from a linked call site. The instance initializer
 * calls $$robo$init, which obtains the value from callInitializing once and keeps it in
 * __robo_data__, exposed by $$robo$getData. callInitializing links its site lazily through the
 * three-argument bootstrapInit of InvokeDynamicSupport. It stores the site, or the LinkageError
 * from linking, in Linkage's two static slots, which every instance shares.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityChooserModel$1 implements ShadowedObject  {
  /**
   * Null until $$robo$init stores the call site's result; transient, so Java serialization skips
   * it.
   */
  @SuppressWarnings("unused")
  public transient Object __robo_data__;
  {
    // Runs before any constructor body, so no instance is left without its data.
    this.$$robo$init();

  }

  protected void $$robo$init() {
    // The value is computed once per instance unless the call site returns null.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * First use links slot 0; a LinkageError, whether new or rethrown from slot 1, is cached and
   * thrown again on every later call.
   */
  private static Object callInitializing(ActivityChooserModel$1 instance) {
    String name = "initializing";
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), name, initializingType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }

    try {
      // invokeExact needs the exact type (ActivityChooserModel$1)Object, which the Object cast
      // provides.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Looks up bootstrapInit once into slot 1; reflective failures become LinkageErrors through
   * Linkage.failure.
   */
  private static MethodHandle bootstrapMethod() {
    Class<?> klass = InvokeDynamicSupport.class;
    String name = "bootstrapInit";
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(klass, name, bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?> returnType = CallSite.class;
    Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  private static MethodType initializingType() {
    Class<?> returnType = Object.class;
    Class<?>[] parameterTypes = {ActivityChooserModel$1.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  private static final class Linkage {

    /**
     * Slot 0 holds the call site and slot 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first result; a thread losing a race returns the stored winner.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Non-CallSite results and mismatched target types become BootstrapMethodError, which the
     * callers cache.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        MethodType type = bootstrap.type();
        if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective exception to the corresponding LinkageError, preserving its message and
     * cause.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError re = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        re = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        re = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        re = new NoSuchFieldError(error.getMessage());
      }
      re.initCause(error.getCause() == null ? error : error.getCause());
      return re;
    }

    /**
     * Rethrows any throwable without wrapping it; the method never actually returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      @SuppressWarnings("unchecked")
      T re = (T) t;
      throw re;
    }
  }

}
