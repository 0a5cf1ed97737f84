/*
 * Holds the table that switch statements over ULocale.Category read, and links each new instance
 * to a Robolectric data object through a call site that is bootstrapped once and then reused. The
 * table is filled only by __staticInitializer__, which the static block does not call itself.
 * Construction runs $$robo$init, which gets the data object from initializeSite. The call site and
 * its bootstrap handle are each linked once and cached in the shared Linkage cells. If linking
 * fails, the failure is cached too and rethrown on every later use.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ULocale$1 implements ShadowedObject {

  static {
    RobolectricInternals.classInitializing(ULocale$1.class);
  }

  public transient Object __robo_data__;
  /**
   * Indexed by Category ordinal: DISPLAY holds 1, FORMAT holds 2, and any ordinal without a case
   * keeps the array's default 0.
   */
  static int[] $SwitchMap$com$ibm$icu$util$ULocale$Category;

  // Maps each ULocale.Category ordinal to its switch case number.
  static void __staticInitializer__() {
    $SwitchMap$com$ibm$icu$util$ULocale$Category = new int[ULocale.Category.values().length];
    try {
      // Each entry has its own try, so a constant missing from the runtime enum raises
      // NoSuchFieldError and leaves only its own slot at 0.
      $SwitchMap$com$ibm$icu$util$ULocale$Category[ULocale.Category.DISPLAY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$ibm$icu$util$ULocale$Category[ULocale.Category.FORMAT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
  }

  public ULocale$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check means a stored data object is never replaced by a later call.
    if (__robo_data__ == null) {
      __robo_data__ = initializeSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static Object initializeSite(ULocale$1 self) {
    MethodHandle handle;
    CallSite site;
    Object target;
    // Cell 0 caches the linked call site and cell 1 caches the bootstrapInit handle that builds
    // it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Bootstraps with the name "initializing" and the type (ULocale$1)Object. A LinkageError
        // is stored in place of the site, so later calls rethrow it without relinking.
        linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializeType()), null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(0, null, failure);
      }
    }
    try {
      site = (CallSite) linked.get();
      handle = site.getTarget();
      // The Object cast is part of the call type, which invokeExact must match exactly against the
      // target (ULocale$1)Object.
      target = (Object) handle.invokeExact(self);
      return target;
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    MethodHandle result;
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        result = java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linked = Linkage.keep(1, result, null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] params = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType initializeType() {
    Class<?>[] params = new Class<?>[] { ULocale$1.class };
    return MethodType.methodType(Object.class, params);
  }

  private static final class Linkage {

    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    Linkage(final Object val, final LinkageError err) {
      value = val;
      error = err;
    }

    static Linkage keep(int idx, Object value, LinkageError error) {
      // Only the first value stored in a cell is kept; a thread that loses the race gets the
      // winner's Linkage back, so every caller sees one result.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return cells.get(idx);
    }

    Object get() {
      // A cached failure is thrown again on each use rather than retried.
      if (error != null) { throw error; }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      final Object site;
      try {
        site = bootstrap.invokeWithArguments(args);
        // Best effort amortized cost checks to ensure a usable CallSite resulted from the bootstrap
        if (!(site instanceof CallSite)) { throw new ClassCastException(); }
        // args[2] is the requested MethodType, so a site whose target has any other type is
        // rejected before it is ever invoked.
        if (!((CallSite)site).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        // Errors pass through unchanged and any other throwable is wrapped, so only Error types
        // leave this method.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Best effort amortized cost checks to ensure a valid bootstrap method handle
        if (    (bootstrap.type().parameterCount() < 2) ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // A LinkageError already set as the cause is returned as is. Otherwise the exception type
      // picks the error, for example NoSuchMethodException becomes NoSuchMethodError, and an
      // unmatched type becomes IncompatibleClassChangeError.
      if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause(); }

      LinkageError result = new IncompatibleClassChangeError(cause.getMessage());

      if (cause instanceof IllegalAccessException) {
        result = new IllegalAccessError(cause.getMessage());
      }

      if (cause instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(cause.getMessage());
      }

      if (cause instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(cause.getMessage());
      }

      result.initCause(cause.getCause() == null ? cause : cause.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased at run time, so checked throwables escape unwrapped; the return
      // type only lets callers write throw pass(t).
      throw (T) t;
    }
  }
}
