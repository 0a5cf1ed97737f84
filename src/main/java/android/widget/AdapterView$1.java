/*
 * Gives an otherwise empty class its per-instance Robolectric data, which is obtained once, from
 * the constructor, through a lazily linked call site. A two-slot Linkage array caches the
 * bootstrapInit handle and the resulting call site, or the LinkageError raised while linking
 * either one, for every later instance.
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

public class AdapterView$1 implements ShadowedObject {
  @SuppressWarnings("UnusedVariable")
  public transient Object __robo_data__;

  public AdapterView$1() {
    $$robo$init();
  }

  /**
   * Runs only while the data is null, so the bootstrap target is asked for each instance's data at
   * most once by this method.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = bindInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 holds the "initializing" call site. Its target must have type (AdapterView$1)Object,
   * which site() checks against initType().
   */
  private static java.lang.Object bindInit(AdapterView$1 instance) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
         link = Linkage.keep(0, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError err) {
         link = Linkage.keep(0, null, err);
      }
    }
    MethodHandle mh = ((CallSite) link.get()).getTarget();
    try {
    return (java.lang.Object) mh.invokeExact(instance);
    } catch(Throwable exc) {
      throw Linkage.pass(exc);
    }
  }
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException err) {
        link = Linkage.keep(1, null, Linkage.failure(err));
      } catch (LinkageError err) {
        link = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * Lookup, name and type, the three standard invokedynamic bootstrap parameters; a mismatch with
   * bootstrapInit's real signature ends as a cached NoSuchMethodError.
   */
  private static java.lang.invoke.MethodType initBootstrapType() {
    Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }
  private static java.lang.invoke.MethodType initType() {
    Class<?>[] types = new Class<?>[]{AdapterView$1.class};
    return MethodType.methodType(java.lang.Object.class, types);
  }
  private static final class Linkage {
    /**
     * Slot 0 is the init call site and slot 1 the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * If two threads link at once, both end up using whichever Linkage was stored first.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    Object get() {
      if (error != null) throw error;
      return value;
    }
    /**
     * Checks that the result really is a CallSite whose target type matches arguments[2].
     * Non-Error throwables are rethrown as BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error err) {
        throw err;
      } catch (Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error err) {
        throw err;
      } catch (Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }
    /**
     * Example: IllegalAccessException with no cause becomes IllegalAccessError caused by that
     * exception. An unrecognised type falls back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException err) {
      if (err.getCause() instanceof LinkageError)
        return (LinkageError) err.getCause();
      LinkageError result = new IncompatibleClassChangeError(err.getMessage());
      if (err instanceof IllegalAccessException)
        result = new IllegalAccessError(err.getMessage());
      if (err instanceof NoSuchMethodException)
        result = new NoSuchMethodError(err.getMessage());
      if (err instanceof NoSuchFieldException)
        result = new NoSuchFieldError(err.getMessage());
      result.initCause(err.getCause() == null ? err : err.getCause());
      return result;
    }
    /**
     * Lets bindInit rethrow whatever the call site target throws, checked or not, without wrapping
     * it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
      throw (T) err; // intentionally unchecked, use with care
    }
  }
}
