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
   * Two slots: 0 holds the init call site and 1 the bootstrapInit handle.
   */
  private static final AtomicReferenceArray<Object> $robo$$linkages = new AtomicReferenceArray<>(2);
  public UResourceBundle$1() {
    this.$$robo$init();
  }

  public transient Object __robo_data__;
  protected void $$robo$init() {
    // Data is set once; a second call, such as from a subclass, leaves it alone.
    if (__robo_data__ == null) {
      __robo_data__ = initialize(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The init site is linked once and cached in slot 0; a failure is cached and rethrown on every
   * later construction.
   */
  private static Object initialize(UResourceBundle$1 self) {
    Object o0 = $robo$$linkages.get(0);
    if (o0 ==  null) {
      Object c0;
      try {
        c0 = Linkage.site(
            initHandle(),
            MethodHandles.lookup(),
            "initializing", initType());
        o0 = Linkage.keep(0, c0, null);
      } catch (LinkageError e) {
        o0 = Linkage.keep(0, null, e);
      }
    }
    Linkage l0 = (Linkage) o0;
    try {
      // invokeExact needs the exact (UResourceBundle$1)Object shape, hence the cast of the result
      // to Object.
      return (Object) ((CallSite) l0.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initHandle() {
    Object o1 = $robo$$linkages.get(1);
    if (o1 ==  null) {
      try {
        o1 = Linkage.keep(1,
          MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class,
              "bootstrapInit",
              initBootstrapType()),
          null);
      } catch (ReflectiveOperationException e) {
        o1 = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        o1 = Linkage.keep(1, null, e);
      }
    }
    Linkage l1 = (Linkage) o1;
    return (MethodHandle) l1.get();
  }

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
    static Linkage keep(int i, Object o, LinkageError e) {
      // Only the first stored Linkage per slot is kept, so concurrent linkers all see one result,
      // success or error.
      $robo$$linkages.compareAndSet(i, null, new Linkage(o, e));
      return (Linkage) $robo$$linkages.get(i);
    }

    final Object value;
    final LinkageError error;

    Linkage(Object v, LinkageError e) {
      value = v;
      error = e;
    }

    Object get() {
      // A cached linkage error is thrown on every use, not retried.
      if (error != null) { throw error; }
      return value;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

    static Object constant(MethodHandle b, Object... a) {
      try {
        if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object site(MethodHandle b, Object... a) {
      try {
        Object v = b.invokeWithArguments(a);
        if (!(v instanceof CallSite)) throw new ClassCastException();
        // Rejects a site whose target type differs from the requested one, since invokeExact would
        // fail on it.
        if (!((CallSite) v).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
        return v;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is passed back as is; otherwise the reflective exception becomes its
      // matching Error, defaulting to IncompatibleClassChangeError.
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
