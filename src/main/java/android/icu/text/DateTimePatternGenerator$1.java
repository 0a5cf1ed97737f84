/*
 * Gives each DateTimePatternGenerator$1 instance a data slot that Robolectric fills while the
 * object is built. The constructor calls $$robo$init, which gets the value from a call site linked
 * once per class through InvokeDynamicSupport.bootstrapInit. The static Linkage cells cache each
 * linked site, handle or linking error, so later instances reuse them, and a failure seen once is
 * rethrown on every later use.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DateTimePatternGenerator$1 implements ShadowedObject{
	/**
	 * Transient, so Java serialization skips it; $$robo$init fills it and $$robo$getData returns
	 * it.
	 */
	public transient java.lang.Object __robo_data__;

public DateTimePatternGenerator$1() {
 $$robo$init();

}

    protected void $$robo$init() {
        // Once the slot is non-null, later calls leave it alone.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

public java.lang.Object $$robo$getData() {
  return __robo_data__;
}


private static java.lang.Object initSite(android.icu.text.DateTimePatternGenerator$1 $instance) {

    android.icu.text.DateTimePatternGenerator$1.Linkage linked;

    { linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e) {
          // The error is cached as well, so later calls rethrow it instead of linking again.
          linked = Linkage.keep(0, null, e);
      }
    }
    }
    try {
      // invokeExact needs the exact type Object(DateTimePatternGenerator$1), so this cast and
      // initSiteType must agree.
      return (java.lang.Object)((CallSite) linked.get()).getTarget().invokeExact($instance);
    } catch (Throwable t) {
      // pass rethrows any Throwable unchanged, checked ones included; the throw keyword only tells
      // Java this path never returns.
      throw Linkage.pass(t);
    }


  }


    /**
     * Cell 1 caches the bootstrapInit handle. A reflective failure is first turned into the
     * matching LinkageError by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
              try {
                  linked = Linkage.keep(
                      1,
                      MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()),
                      null);
              } catch (ReflectiveOperationException e) {
                  linked = Linkage.keep(1, null, Linkage.failure(e));
              } catch (LinkageError e) {
                  linked = Linkage.keep(1, null, e);
              }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
            CallSite.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
  
    private static MethodType initSiteType() {
        return MethodType.methodType(
            java.lang.Object.class,
            new Class<?>[] { android.icu.text.DateTimePatternGenerator$1.class });
    }


  /**
   * Holds either a linked value or the LinkageError met while linking it; cells has one slot per
   * index used here, 0 and 1.
   */
  private static final class Linkage {
    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(2);

    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only while the slot is still null, so the first writer wins and the
     * value returned may be another thread's.
     */
    static Linkage keep(int i, java.lang.Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    java.lang.Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * The bootstrap's result must be a CallSite whose target type equals bootstrapArgs[2], the
     * requested MethodType. Errors pass through, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... bootstrapArgs) {
      try {
        Object cs = bootstrap.invokeWithArguments(bootstrapArgs);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) cs).getTarget().type().equals(bootstrapArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... bootstrapArgs) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(bootstrap.invokeWithArguments(bootstrapArgs));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, anything
     * else to IncompatibleClassChangeError, and the exception's cause, or the exception itself,
     * becomes the new cause.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError es = new IncompatibleClassChangeError(e.getMessage());

      if (e instanceof IllegalAccessException) {
        es = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        es = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        es = new NoSuchFieldError(e.getMessage());
      }

      es.initCause(e.getCause() == null ? e : e.getCause());
      return es;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape undeclared; the return type lets
     * callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
