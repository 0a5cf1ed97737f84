/*
 * Gives each DnsPinger$1 instance its per-object data. The constructor calls $$robo$init, which
 * fetches the data once through a call site produced by the bootstrapInit method of
 * InvokeDynamicSupport. The call site and the bootstrap handle are looked up on first use and
 * cached, with any LinkageError, in the two cells of the nested Linkage class. Later instances
 * reuse them or rethrow the cached error.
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

public class DnsPinger$1 implements ShadowedObject
{
  /**
   * transient, so default Java serialization skips it.
   */
  public transient Object __robo_data__;

  public DnsPinger$1() {
    $$robo$init();
  }

  /**
   * Fills the data only while it is null, so later calls keep the first value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 holds the call site. The bootstrap gets the lookup, the name initializing and a type
   * from DnsPinger$1 to Object, and site rejects a target of any other type.
   */
  private static Object siteInitializing(DnsPinger$1 that) {
    if (Linkage.cells.get(0) == null) {
      try {
        Linkage.keep(0, 
          Linkage.site(bootstrapInitHandle(), 
            MethodHandles.lookup(), 
            "initializing", 
            initializingType()), 
          null);
      } catch (LinkageError linkageError) {
        Linkage.keep(0, null, linkageError);
      }
    }
    // A failure cached in cell 0 is rethrown here on each construction; throwables from the target
    // pass through unchanged.
    try {
      return ((CallSite) Linkage.cells.get(0).get()).getTarget().invokeExact(that);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle; reflective lookup errors are turned into matching
   * LinkageErrors before being cached.
   */
  private static MethodHandle bootstrapInitHandle() {
    if (Linkage.cells.get(1) == null) {
      try {
        Linkage.keep(1, 
          MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), 
          null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) Linkage.cells.get(1).get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, new Class[] {DnsPinger$1.class});
  }

  /**
   * Two cells: 0 for the call site and 1 for the bootstrap handle. Each holds either a value or
   * the LinkageError met while linking it.
   */
  private static final class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first entry stored wins; a later keep for the same index leaves it in place and returns
     * it.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * Checks the returned site's target type against the MethodType in arguments[2], and wraps
     * non-Error throwables in BootstrapMethodError.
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
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Example: an IllegalAccessException without a cause maps to an IllegalAccessError with that
     * exception as its cause; kinds not matched below fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException roe) {
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) {
        error = new IllegalAccessError(roe.getMessage());
      }

      if (roe instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(roe.getMessage());
      }

      if (roe instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(roe.getMessage());
      }

      error.initCause(roe.getCause() == null ? roe : roe.getCause());
      return error;
    }

    /**
     * The unchecked cast lets any throwable escape without being declared.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
