/*
 * NullDispatcher is a Dispatchable whose own constructor body does nothing and whose own dispatch
 * body returns null, but each public entry point is routed through a call site built by
 * Robolectric's InvokeDynamicSupport bootstrap methods. The constructor first fetches per-instance
 * data through the "initializing" site into __robo_data__, then runs the "__constructor__" site.
 * dispatch forwards its arguments through the "dispatch" site. Every call site and method handle
 * is resolved lazily into one cell of the shared static Linkage array. A linkage failure is cached
 * in its cell and rethrown on every later use instead of being retried.
 */
package android.hardware.camera2.dispatch;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class NullDispatcher<T> implements Dispatchable<T>, ShadowedObject {

  /**
   * Set once per instance by $$robo$init from the "initializing" call site. Transient, so it is
   * skipped by Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Bound by constructorHandle as the target handed to the constructor bootstrap; it runs only
   * through that call site.
   */
  private void $$robo$$android_hardware_camera2_dispatch_NullDispatcher$__constructor__() {
    // no-op
  }

  /**
   * Bound by dispatchHandle as the target of the "dispatch" call site; returns null.
   */
  private final Object $$robo$$android_hardware_camera2_dispatch_NullDispatcher$dispatch(Method target, Object[] params) {
    // no-op
    return null;
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_dispatch_NullDispatcher$__constructor__();
  }

  /**
   * $$robo$init runs before linkConstructor, so __robo_data__ is already set when the constructor
   * call site executes.
   */
  public NullDispatcher() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public Object dispatch(Method target, Object[] params) {
    // Receiver, method and params are passed unchanged; the result is whatever the call site's
    // current target returns.
    return linkDispatch(this, target, params);
  }

  protected void $$robo$init() {
    // The null check means the initializing site runs at most once per instance; a repeat call
    // keeps the first value.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData(){return __robo_data__;}

  // Each call site below is bootstrapped once and cached in its own Linkage cell.
  private static void linkConstructor(final NullDispatcher robolectricInternalReceiver) {
    // Cell 0 holds the constructor call site. Two threads may both bootstrap it, but keep installs
    // only the first result and both threads then use that one.
    Linkage mapped = Linkage.cells.get(0);
    if (mapped == null) {
      try {
        Object binding = Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
            constructorHandle(), 0);
        mapped = Linkage.keep(0, binding, null);
      } catch (LinkageError e) {
        // A failed bootstrap is stored, so every later construction rethrows this same error from
        // get.
        mapped = Linkage.keep(0, null, e);
      }
    }
    CallSite site = (CallSite) mapped.get();
    try {
      // invokeExact needs the target type to be exactly (NullDispatcher)void; site already checked
      // it against constructorType.
      site.getTarget().invokeExact(robolectricInternalReceiver);
      return;
    } catch (Throwable robolectricInternalThrowable) {
      // pass rethrows even checked throwables unwrapped. The throw keyword only tells the compiler
      // the method ends here.
      throw Linkage.pass(robolectricInternalThrowable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the static InvokeDynamicSupport.bootstrap(Lookup, String, MethodType,
    // MethodHandle, int) returning CallSite. The constructor and dispatch sites share it.
    Linkage mapped = Linkage.cells.get(1);
    if (mapped == null) {
      try {
        MethodHandle resolved = MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        mapped = Linkage.keep(1, resolved, null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are converted to the matching LinkageError so one cached error type
        // covers all cases.
        mapped = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        mapped = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) mapped.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] signature = new Class<?>[]{
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, signature);
  }

  private static MethodType constructorType() {
    Class<?>[] signature = new Class<?>[]{NullDispatcher.class};
    return MethodType.methodType(void.class, signature);
  }

  private static MethodHandle constructorHandle() {
    Linkage mapped = Linkage.cells.get(2);
    if (mapped == null) {
      try {
        // findSpecial with NullDispatcher as caller binds the private method directly. The
        // receiver is prepended, giving (NullDispatcher)void, which equals constructorType.
        MethodHandle resolved = MethodHandles.lookup().findSpecial(
            NullDispatcher.class, "$$robo$$android_hardware_camera2_dispatch_NullDispatcher$__constructor__",
            noArgsVoidType(), NullDispatcher.class);
        mapped = Linkage.keep(2, resolved, null);
      } catch (ReflectiveOperationException e) {
        mapped = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        mapped = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) mapped.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] signature = new Class<?>[]{};
    return MethodType.methodType(void.class, signature);
  }

  private static Object linkDispatch(final NullDispatcher robolectricInternalReceiver,
      final Method robolectricInternalActual, final Object[] robolectricInternalParameters) {
    // Cell 3 holds the dispatch call site, bootstrapped with dispatchSiteType and the handle from
    // cell 4.
    Linkage mapped = Linkage.cells.get(3);
    if (mapped == null) {
      try {
        Object binding = Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "dispatch", dispatchSiteType(), dispatchHandle(), 0);
        mapped = Linkage.keep(3, binding, null);
      } catch (LinkageError e) {
        mapped = Linkage.keep(3, null, e);
      }
    }
    CallSite site = (CallSite) mapped.get();
    try {
      // The (Object) cast is required so invokeExact sees the return type Object that the site
      // type declares.
      return (Object) site.getTarget().invokeExact(robolectricInternalReceiver,
          robolectricInternalActual, robolectricInternalParameters);
    } catch (Throwable robolectricInternalThrowable) {
      throw Linkage.pass(robolectricInternalThrowable);
    }
  }

  private static MethodType dispatchSiteType() {
    Class<?>[] signature = new Class<?>[]{
        NullDispatcher.class, Method.class, Object[].class};
    return MethodType.methodType(Object.class, signature);
  }

  private static MethodHandle dispatchHandle() {
    // Cell 4: with the receiver prepended, the handle type is (NullDispatcher, Method,
    // Object[])Object, matching dispatchSiteType.
    Linkage mapped = Linkage.cells.get(4);
    if (mapped == null) {
      try {
        MethodHandle resolved = MethodHandles.lookup().findSpecial(
            NullDispatcher.class, "$$robo$$android_hardware_camera2_dispatch_NullDispatcher$dispatch",
            dispatchType(), NullDispatcher.class);
        mapped = Linkage.keep(4, resolved, null);
      } catch (ReflectiveOperationException e) {
        mapped = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        mapped = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) mapped.get();
  }

  private static MethodType dispatchType() {
    Class<?>[] signature = new Class<?>[]{Method.class, Object[].class};
    return MethodType.methodType(Object.class, signature);
  }

  private static Object linkInitializing(final NullDispatcher robolectricInternalReceiver) {
    // Cell 5 uses bootstrapInit, which takes only lookup, name and type, with no target handle or
    // flag.
    Linkage mapped = Linkage.cells.get(5);
    if (mapped == null) {
      try {
        Object binding = Linkage.site(
            initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType());
        mapped = Linkage.keep(5, binding, null);
      } catch (LinkageError e) {
        mapped = Linkage.keep(5, null, e);
      }
    }
    CallSite site = (CallSite) mapped.get();
    try {
      return site.getTarget().invokeExact(robolectricInternalReceiver);
    } catch (Throwable robolectricInternalThrowable) {
      throw Linkage.pass(robolectricInternalThrowable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    // Cell 6 holds InvokeDynamicSupport.bootstrapInit(Lookup, String, MethodType) returning
    // CallSite.
    Linkage mapped = Linkage.cells.get(6);
    if (mapped == null) {
      try {
        MethodHandle resolved = MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        mapped = Linkage.keep(6, resolved, null);
      } catch (ReflectiveOperationException e) {
        mapped = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        mapped = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) mapped.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] signature = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, signature);
  }

  private static MethodType initializingType() {
    Class<?>[] signature = new Class<?>[]{NullDispatcher.class};
    return MethodType.methodType(Object.class, signature);
  }

  // Holds either a resolved value or the linkage error raised while resolving it.
  private static final class Linkage {
    /**
     * Seven cells, indexed 0 to 6, are shared by all instances; a null cell means not yet
     * resolved.
     */
    private static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(7);

    private final Object value;
    private final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored in a cell wins; later ones are discarded.
    private static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet succeeds only on an empty cell. A losing thread's Linkage is discarded, and
      // reading the cell back returns the winner.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    private Object get() {
      if (error != null) {
        // A stored error is thrown again on each access rather than re-resolving.
        throw error;
      }
      return value;
    }

    private static Object site(MethodHandle bootstrapper, Object... args) {
      try {
        // invokeWithArguments spreads args after the bootstrapper. For linkConstructor that is
        // (lookup, "__constructor__", constructorType, handle, 0), so args[2] is the expected site
        // type.
        Object result = bootstrapper.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    private static Object constant(MethodHandle bootstrapper, Object... args) {
      try {
        if (bootstrapper.type().parameterCount() < 2
            || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(
            bootstrapper.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    private static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already present as the cause is reused. Otherwise the exception type picks
      // the error: for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
      // whose cause is that exception. Unmatched types become IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(e.getMessage());
      }
      // initCause is legal here because each error was created just above without a cause.
      linkage.initCause(e.getCause() == null ? e : e.getCause());
      return linkage;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
      // The cast to T is erased, so nothing is checked at runtime and a checked throwable escapes
      // without a throws clause.
      throw (T) value;
    }
  }

}
