/*
 * Gives each instance a data slot filled once through Robolectric's InvokeDynamicSupport. The
 * constructor calls $$robo$init, which asks callInit for the value and stores it in __robo_data__.
 * callInit links a call site the first time it runs, using a bootstrap handle that
 * initBootstrapHandle looks up. Both results are cached in CallSiteLinkage.cells, cell 0 for the
 * site and cell 1 for the handle. A linkage failure is cached in the same cell, so each later call
 * rethrows that error instead of retrying.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DateTimeView$1 implements ShadowedObject {
  public transient Object __robo_data__;

  public DateTimeView$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null guard makes repeated init calls do nothing once a value is stored; a null result
    // from callInit would let the next call try again.
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The first call builds the site from the bootstrap handle, the name "initializing" and the type
   * (DateTimeView$1)Object; later calls reuse cell 0.
   */
  private static Object callInit(DateTimeView$1 instance) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        MethodHandle bootstrap = initBootstrapHandle();
        MethodType siteType = initSiteType();
        Lookup lookup = MethodHandles.lookup();
        Object[] arguments = new Object[]{lookup, "initializing", siteType};
        // site checks the returned CallSite's target type against siteType, so a mismatch fails
        // here rather than in invokeExact below.
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap, arguments), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact static type (DateTimeView$1)Object, which is why the result is
      // returned as Object without a cast.
      return ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      Lookup lookup;
      MethodType bootstrapType;
      try {
        lookup = MethodHandles.lookup();
        bootstrapType = initBootstrapType();
        // If bootstrapInit with exactly the type (Lookup, String, MethodType)CallSite is absent,
        // the lookup throws a ReflectiveOperationException; failure turns it into a LinkageError
        // so it can be cached.
        MethodHandle found = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType);
        linked = CallSiteLinkage.keep(1, found, null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class[] parameters = new Class[]{DateTimeView$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, one cell per entry; a linkage failure is kept and rethrown.
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<DateTimeView$1.CallSiteLinkage> cells = new AtomicReferenceArray(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs an entry only when the cell is empty, and the cell is re-read. If two
     * threads race, the losing thread therefore returns the winner's entry, not its own.
     */
    static DateTimeView$1.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new DateTimeView$1.CallSiteLinkage(value, error));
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
     * arguments[2] must be the expected MethodType. A result that is not a CallSite, or whose
     * target has another type, is wrapped in BootstrapMethodError; Errors pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object ... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite) {
          CallSite callSite = (CallSite) made;
          MethodType targetType = callSite.getTarget().type();
          MethodType expectedType = (MethodType) arguments[2];
          boolean matches = targetType.equals(expectedType);
          if (!matches) {
            throw new WrongMethodTypeException();
          } else {
            return made;
          }
        } else {
          throw new ClassCastException();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object ... arguments) {
      try {
        MethodType bootstrapType = bootstrap.type();
        int parameterCount = bootstrapType.parameterCount();
        short minimumCount = 2;
        if (parameterCount >= minimumCount) {
          MethodType type = bootstrap.type();
          Class firstParameter = type.parameterType(0);
          if (firstParameter == Lookup.class) {
            Class constantType = (Class) arguments[2];
            Object result = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity(constantType).invoke(result);
          }
        }

        throw new BootstrapMethodError();
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise the exception type picks the error,
     * each with the same message. For example, a NoSuchMethodException without a cause gives a
     * NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      Throwable cause = thrown.getCause();
      boolean isLinkageError = cause instanceof LinkageError;
      if (isLinkageError) {
        Throwable linkageCause = thrown.getCause();
        return (LinkageError) linkageCause;
      } else {
        IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
        boolean matches = thrown instanceof IllegalAccessException;
        if (matches) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        matches = thrown instanceof NoSuchMethodException;
        if (matches) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        matches = thrown instanceof NoSuchFieldException;
        if (matches) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        Throwable initialCause = thrown.getCause();
        if (initialCause == null) {
          initialCause = thrown;
        }

        error.initCause(initialCause);
        return error;
      }
    }

    /**
     * Rethrows any Throwable unchanged, checked ones included, by an unchecked cast. It never
     * returns; the return type only lets callers write throw pass(...).
     */
    static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X {
      throw (X) thrown;
    }
  }
}
