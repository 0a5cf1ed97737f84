/*
 * A ThreadLocal of StrictMode.ViolationInfo lists whose initialValue and constructor are
 * dispatched through call sites that Robolectric's InvokeDynamicSupport bootstraps on first use.
 * The resolved sites and handles, or the errors from resolving them, are cached in seven slots of
 * the static Linkage.cells array and shared by all instances. A new instance first obtains its
 * __robo_data__ through the "initializing" site, then invokes the "__constructor__" site. The
 * implementation bodies are private $$robo$$ methods passed to the bootstrap as special handles;
 * here the initialValue body builds a new empty list.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Per-thread list of violations that starts out empty.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class StrictMode$2
    extends ThreadLocal<ArrayList<StrictMode.ViolationInfo>>
    implements ShadowedObject {

  /**
   * Filled once per instance by $$robo$init from the "initializing" site and returned by
   * $$robo$getData; transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  /**
   * Called by ThreadLocal.get on a thread that has no value yet; it delegates to the
   * "initialValue" site's target rather than to the private body directly.
   */
  @Override
  protected ArrayList<StrictMode.ViolationInfo> initialValue() {
    return invokeInitialValue(this);
  }

  /**
   * The null guard means a stored non-null value is never fetched again for this instance.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private void $$robo$$android_os_StrictMode_2$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_os_StrictMode_2$__constructor__();
  }

  /**
   * Per-instance data is set up first, so it already exists when the "__constructor__" target is
   * invoked.
   */
  StrictMode$2() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Implementation passed to the bootstrap for initialValue; each call returns a new empty
   * ArrayList, so two calls never share one list.
   */
  private final ArrayList<StrictMode.ViolationInfo> $$robo$$android_os_StrictMode_2$initialValue() {
    return new ArrayList<>();
  }

  /**
   * Wraps a resolved object or the LinkageError raised while resolving it. Slot order in cells: 0
   * constructor site, 1 bootstrap handle, 2 constructor handle, 3 initialValue site, 4
   * initialValue handle, 5 initializing site, 6 bootstrapInit handle.
   */
  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first Linkage written to a slot wins. A thread that loses the race discards its own
     * result and returns the winner, and a cached failure stays in the slot for good.
     */
    static Linkage keep(int type, Object value, LinkageError error) {
      cells.compareAndSet(type, null, new Linkage(value, error));
      return cells.get(type);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * args[2] is the MethodType the caller expects. Requiring the target type to equal it, for
     * example (StrictMode$2)ArrayList for initialValue, is what makes the caller's later
     * invokeExact valid. Non-Error throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return site;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. For example, an IllegalAccessException with no
     * cause becomes an IllegalAccessError whose cause is that exception. Other exception types
     * default to IncompatibleClassChangeError, and a LinkageError cause is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError t = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        t = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        t = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        t = new NoSuchFieldError(e.getMessage());
      }
      t.initCause(e.getCause() == null ? e : e.getCause());
      return t;
    }

    /**
     * Rethrows the given Throwable unchecked; the declared RuntimeException result exists only so
     * call sites can write "throw pass(t)".
     */
    static <T extends Throwable> RuntimeException pass(Throwable t)
      throws T {
      throw (T) t;
    }
  }

  /**
   * Slot 0 is resolved on first construction, and a bootstrap LinkageError is cached there, so
   * every later construction throws the same error.
   */
  private static void invokeConstructor(StrictMode$2 self) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        Object site =
          Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            constructorType(),
            constructorHandle(),
            0);
        linkage = Linkage.keep(0, site, null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(0, null, err);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap by its five-parameter type; slot 1 ends up holding
   * either the handle or the mapped error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandle mh =
          MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linkage = Linkage.keep(1, mh, null);
      } catch (ReflectiveOperationException exn) {
        linkage = Linkage.keep(1, null, Linkage.failure(exn));
      } catch (LinkageError err) {
        linkage = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
      CallSite.class,
      new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
      });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { StrictMode$2.class });
  }

  /**
   * The special handle, of type (StrictMode$2)void, calls the private empty constructor body
   * directly; the lookup is created inside this class, so it can reach private members.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        MethodHandle mh =
          MethodHandles.lookup()
            .findSpecial(
              StrictMode$2.class,
              "$$robo$$android_os_StrictMode_2$__constructor__",
              MethodType.methodType(void.class, new Class<?>[] {}),
              StrictMode$2.class);
        linkage = Linkage.keep(2, mh, null);
      } catch (ReflectiveOperationException exn) {
        linkage = Linkage.keep(2, null, Linkage.failure(exn));
      } catch (LinkageError err) {
        linkage = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static java.util.ArrayList invokeInitialValue(StrictMode$2 self) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        Object site =
          Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "initialValue",
            initialValueSiteType(),
            initialValueHandle(),
            0);
        linkage = Linkage.keep(3, site, null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(3, null, err);
      }
    }
    try {
      // Casting to ArrayList fixes the call's return type to match initialValueSiteType, which
      // invokeExact demands.
      return (java.util.ArrayList) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType initialValueSiteType() {
    return MethodType.methodType(
      java.util.ArrayList.class, new Class<?>[] { StrictMode$2.class });
  }

  private static MethodHandle initialValueHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        MethodHandle mh =
          MethodHandles.lookup()
            .findSpecial(
              StrictMode$2.class,
              "$$robo$$android_os_StrictMode_2$initialValue",
              MethodType.methodType(java.util.ArrayList.class, new Class<?>[] {}),
              StrictMode$2.class);
        linkage = Linkage.keep(4, mh, null);
      } catch (ReflectiveOperationException exn) {
        linkage = Linkage.keep(4, null, Linkage.failure(exn));
      } catch (LinkageError err) {
        linkage = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * This site goes through bootstrapInit with just lookup, name and type, so no implementation
   * handle is supplied.
   */
  private static Object invokeInitializing(StrictMode$2 self) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        Object site = Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", objectSiteType());
        linkage = Linkage.keep(5, site, null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(5, null, err);
      }
    }
    try {
      // The (Object) cast gives the invocation the type (StrictMode$2)Object, equal to
      // objectSiteType.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrapInit with the type from initBootstrapType, caching the
   * handle or the failure in slot 6.
   */
  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        MethodHandle mh =
          MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        linkage = Linkage.keep(6, mh, null);
      } catch (ReflectiveOperationException exn) {
        linkage = Linkage.keep(6, null, Linkage.failure(exn));
      } catch (LinkageError err) {
        linkage = Linkage.keep(6, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(
      CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType objectSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] { StrictMode$2.class });
  }
}
