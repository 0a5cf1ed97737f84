/*
 * Abstract service that returns period formatter data for a locale name and lists the locale names
 * it has, with construction routed through Robolectric's invokedynamic support. The public
 * constructor first fills __robo_data__ through the "initializing" call site, then runs the
 * constructor body through the "__constructor__" call site. Each call site or method handle is
 * linked lazily on first use and cached in one of five Linkage cells. A linking failure is cached
 * as well and rethrown on every later use, so linking is attempted once per cell, not retried.
 */
package android.icu.impl.duration.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implementers will provide access to formatter data.
 */
public abstract class PeriodFormatterDataService implements ShadowedObject {
  /**
   * Holds the shadow data object returned by invokeInitializing; it is transient, so Java
   * serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * The empty constructor body: cell 2 holds a findSpecial handle to this method, and that handle
   * is passed to the constructor call site's bootstrap.
   */
  private void $$robo$$android_icu_impl_duration_impl_PeriodFormatterDataService$__constructor__() {}

  public abstract PeriodFormatterData get(String localeName);

  public abstract Collection<String> getAvailableLocales();

  private void __constructor__() {
    $$robo$$android_icu_impl_duration_impl_PeriodFormatterDataService$__constructor__();
  }

  /**
   * Data is set before the constructor call site runs, so the shadow data exists by the time the
   * constructor body is dispatched.
   */
  public PeriodFormatterDataService() {
    $$robo$init();
    invokeConstructor(this);
  }

  protected void $$robo$init() {
    // The null check stops a second call from replacing data that is already set.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Routes construction through Robolectric's invokedynamic bootstrap.
  private static void invokeConstructor(PeriodFormatterDataService service) {
    // Cell 0 caches the constructor call site, bootstrapped with the name "__constructor__", the
    // type (PeriodFormatterDataService)void, the body handle and the int 0.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                originalConstructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // The error is stored so that every later construction throws this same error instead of
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact type (PeriodFormatterDataService)void, which site checked
    // against the target; anything thrown, checked exceptions included, passes through unwrapped
    // by pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(service);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the static handle to InvokeDynamicSupport.bootstrap.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // failure turns the reflective exception into the matching LinkageError before it is
        // cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match bootstrap's signature exactly, (Lookup, String, MethodType, MethodHandle,
   * int)CallSite, or findStatic throws NoSuchMethodException.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {PeriodFormatterDataService.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial adds the receiver as the first parameter, so the cached handle has type
   * (PeriodFormatterDataService)void, the same as constructorType.
   */
  private static MethodHandle originalConstructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(PeriodFormatterDataService.class,
                    "$$robo$$android_icu_impl_duration_impl_PeriodFormatterDataService$__constructor__",
                    voidType(), PeriodFormatterDataService.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  // Obtains the shadow data object for a freshly created instance.
  private static Object invokeInitializing(PeriodFormatterDataService service) {
    // Cell 3 caches the "initializing" call site, bootstrapped with no extra arguments beyond
    // lookup, name and type.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (Object) cast makes invokeExact's call type return Object, matching initializingType;
      // without it the exact type check fails.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(service);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 4 caches the static handle to InvokeDynamicSupport.bootstrapInit.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches bootstrapInit's signature, (Lookup, String, MethodType)CallSite.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = {PeriodFormatterDataService.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Caches linked call sites and handles, or the error raised while linking them.
   */
  private static final class Linkage {
    /**
     * Five slots, 0 to 4, used as above; null means not linked yet, and the atomic array makes an
     * entry written by one thread visible to others.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    /**
     * Set only when linking failed; value is then null and get throws this.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs only into an empty slot, so when two threads race, both return the
     * first stored entry and the loser's entry is dropped.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments follow bootstrap order, lookup, name, type, extras; the result must be a CallSite
     * whose target type equals arguments[2], errors pass through and other throwables are wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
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
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
     * Error and anything else to IncompatibleClassChangeError; for example, a missing bootstrap
     * method gives NoSuchMethodException, returned as NoSuchMethodError with the same message.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
      // The cause is the exception's own cause when it has one, otherwise the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so checked exceptions escape
      // undeclared; it never returns, and callers write throw pass(...) only so the compiler sees
      // the path end.
      throw (T) thrown;
    }
  }
}
