/*
 * Holds only per-instance Robolectric data. The constructor calls $$robo$init, which invokes a
 * call site's target with the new instance and stores the returned object in __robo_data__. That
 * site is linked once through InvokeDynamicSupport.bootstrapInit. $robo$$linkages caches the site
 * in slot 0 and the bootstrap handle in slot 1. Each slot holds a Linkage with either the value or
 * the LinkageError that linking raised, so a failure is rethrown on every later use.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UResourceBundle$1 implements ShadowedObject {
  /**
   * Both slots stay null until first linked; afterwards each holds a Linkage that is never
   * replaced.
   */
  private static final AtomicReferenceArray<Object> $robo$$linkages = new AtomicReferenceArray<>(2);
  public UResourceBundle$1() {
    this.$$robo$init();
  }

  public transient Object __robo_data__;
  protected void $$robo$init() {
    // Initialization runs only while no data is attached, so calling $$robo$init again keeps the
    // existing object.
    if (__robo_data__ == null) {
      __robo_data__ = initialize(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * initHandle must resolve first, since its handle is the bootstrap that Linkage.site receives
   * along with a lookup, the name "initializing" and the (UResourceBundle$1)Object type.
   */
  private static Object initialize(UResourceBundle$1 self) {
    Object entry = $robo$$linkages.get(0);
    if (entry ==  null) {
      Object site;
      try {
        site = Linkage.site(
            initHandle(),
            MethodHandles.lookup(),
            "initializing", initType());
        entry = Linkage.keep(0, site, null);
      } catch (LinkageError e) {
        entry = Linkage.keep(0, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // Rethrows whatever the target threw without wrapping, checked exceptions included.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initHandle() {
    Object entry = $robo$$linkages.get(1);
    if (entry ==  null) {
      try {
        entry = Linkage.keep(1,
          MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrapInit",
              initBootstrapType()),
          null);
      } catch (ReflectiveOperationException e) {
        entry = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        entry = Linkage.keep(1, null, e);
      }
    }
    Linkage linked = (Linkage) entry;
    return (MethodHandle) linked.get();
  }

  /**
   * Must match bootstrapInit's parameters exactly, or findStatic fails and slot 1 caches the
   * resulting error.
   */
  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
        });
  }

  private static MethodType initType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] {
          UResourceBundle$1.class,
        });
  }

  /** Result of linking one call site slot: either a value or the error linking raised. */
  private static final class Linkage {
    static Linkage keep(int index, Object value, LinkageError error) {
      // Only the first Linkage stored per slot wins; racing threads all return that same entry.
      $robo$$linkages.compareAndSet(index, null, new Linkage(value, error));
      return (Linkage) $robo$$linkages.get(index);
    }

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    Object get() {
      if (error != null) { throw error; }
      return value;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        // Rejects a site whose target type differs from the requested type in args[2], before
        // invokeExact could fail later.
        if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Converts a reflective lookup failure into the matching linkage error, keeping an existing
     * LinkageError cause unchanged.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
      LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { ex = new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { ex = new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException) { ex = new NoSuchFieldError(e.getMessage()); }
      ex.initCause(e.getCause() == null ? e : e.getCause());
      return ex;
    }
  }
}
