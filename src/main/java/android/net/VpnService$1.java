/*
 * Holds no behavior beyond Robolectric's per-instance data. Constructing it runs an initializing
 * call site, linked lazily from InvokeDynamicSupport.bootstrapInit, and stores the result in
 * __robo_data__. The call site and its bootstrap handle are each linked once and cached in a
 * two-slot Linkage table, so a link failure is remembered and rethrown on every later
 * construction.
 */
package android.net;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VpnService$1 implements ShadowedObject {
  /**
   * Asks the call site only while __robo_data__ is null, so a non-null result is fetched at most
   * once per instance.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * transient keeps this out of Java serialization. $$robo$getData returns it, and it is null
   * before $$robo$init runs.
   */
  public transient Object __robo_data__;

  public VpnService$1() {
    $$robo$init();
  }

  // Caches the outcome of linking each call site, one cell per site.
  private static final class Linkage {
    /**
     * Slot 0 holds the initializing call site and slot 1 holds the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored outcome wins through compareAndSet, so racing threads all get back the same
     * cached entry, whether success or failure.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      final Object result;
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        result = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
      return result;
    }

    /**
     * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
     * expected type passed as arguments[2]. Throwables that are not Errors become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      final Object result;
      try {
        result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
      return result;
    }

    /**
     * An inner LinkageError is returned directly. Otherwise access, missing-method and
     * missing-field exceptions become their matching Errors, and anything else becomes
     * IncompatibleClassChangeError, with the cause kept.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * Rethrows any Throwable without a checked declaration; callers write throw Linkage.pass(...)
     * to end the branch.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }

  private static Object invokeInit(VpnService$1 receiver) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // A LinkageError from the handle lookup or from site is cached in slot 0 too, so
        // construction keeps failing the same way.
        linkage = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      // The argument's static type must match initType exactly for invokeExact, and exceptions
      // from the target pass through unchanged.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException cause) {
        linkage = Linkage.keep(1, null, Linkage.failure(cause));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  /**
   * Takes the receiver and returns Object; site compares the linked target's type to this.
   */
  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[] {VpnService$1.class});
  }
}
