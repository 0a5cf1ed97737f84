/*
 * Does no work of its own beyond filling __robo_data__ at construction from a call site named
 * "initializing" that is linked on first use. The constructor calls $$robo$init, and $$robo$init
 * calls invokeInitializing. That helper gets the site once through the bootstrapInit handle from
 * InvokeDynamicSupport, caches it in slot 0 of a two-slot Linkage table and invokes its target
 * with this instance. A linking failure is cached in its slot and rethrown on later calls.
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

public class IpReachabilityMonitor$1 implements ShadowedObject {

    /**
     * Holds the initializing site's result and is filled only while it is still null; being
     * transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    public IpReachabilityMonitor$1(){
        $$robo$init();
    }

    protected void $$robo$init() {
        // Once a non-null result is stored, later calls keep it and skip the call site.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object invokeInitializing(IpReachabilityMonitor$1 self) {
        // Slot 0 caches the site of type (IpReachabilityMonitor$1)Object, built from a lookup, the
        // name "initializing" and that type. A LinkageError is stored in its place, so later calls
        // rethrow it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                                initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact (IpReachabilityMonitor$1)Object shape that callSite has
        // already checked; any throwable from the target is rethrown unchanged through pass.
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 1 caches the static bootstrapInit handle of type (Lookup, String,
        // MethodType)CallSite; a failed lookup is turned into a LinkageError by failure first.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {IpReachabilityMonitor$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

  /** Lazily linked call sites and handles, cached once per slot together with any linkage failure. */
  private static final class Linkage {
    /**
     * Two slots: 0 for the call site and 1 for the bootstrap handle, each written at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first entry stored wins, and a thread that loses the race gets that entry back.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object callSite(MethodHandle bootstrap, Object... p) {
      try {
        // The bootstrap result must be a CallSite whose target type equals p[2], the requested
        // site type. Errors pass through, and other throwables are wrapped in
        // BootstrapMethodError.
        Object result = bootstrap.invokeWithArguments(p);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(p[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... p) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result = bootstrap.invokeWithArguments(p);
        return MethodHandles.identity((Class<?>) p[2]).invoke(result);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned unchanged, and other reflective failures map to the
      // matching LinkageError subclass. The cause is set to the exception's cause, or to the
      // exception itself if it has none.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The erased cast lets checked exceptions escape unwrapped; the return type only serves
      // throw pass(t).
      throw (T) t;
    }
  }
}
