/*
 * A Runnable that invokes a reflective Method on a View with a given argument array and reports
 * back through objects owned by the caller. The return value goes into result and a failure into
 * exception, and then the latch is counted down so that a waiting thread can read them.
 * Construction and run() do not execute their bodies directly; they go through call sites obtained
 * from InvokeDynamicSupport bootstrap methods. These are linked once and cached in the nested
 * Linkage's static seven-slot array, which every instance shares. The init site fills
 * __robo_data__ before the constructor site runs.
 */
package android.view;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ViewDebug$9 implements Runnable, ShadowedObject {
  /**
   * Set at most once, by $$robo$init, and excluded from Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * Receives the method's return value, which Method.invoke reports as null for a void method.
   */
  AtomicReference result;
  Method method;
  View view;
  Object[] args;
  /**
   * Receives either the view method's own exception, unwrapped, or another Exception raised by
   * invoke itself.
   */
  AtomicReference exception;
  CountDownLatch latch;

  private void $$robo$$android_view_ViewDebug_9$__constructor__(AtomicReference result, Method method, View view, Object[]  args, AtomicReference exception, CountDownLatch latch) {}

  /**
   * Each run sets either result or exception, not both. InvocationTargetException is unwrapped so
   * the caller sees what the view method threw. Other Exceptions, such as IllegalArgumentException
   * for a wrong argument count, are stored as they are. Errors are not caught, so countDown is
   * skipped when one escapes.
   */
  private final void $$robo$$android_view_ViewDebug_9$run() {
      try {
        this.result.set(this.method.invoke(this.view, this.args));
      } catch (InvocationTargetException e) {
        this.exception.set(e.getCause());
      } catch (Exception e) {
        this.exception.set(e);
      }

      // Reached after either branch, so an awaiting thread is released on success and on a caught
      // failure alike.
      this.latch.countDown();
    }

  private void __constructor__(AtomicReference result, Method method, View view, Object[] args, AtomicReference exception, CountDownLatch latch) {
    $$robo$$android_view_ViewDebug_9$__constructor__(result, method, view, args, exception, latch);
  }

  /**
   * All six fields are set before any site is invoked, and initSite runs before constructorSite.
   */
  ViewDebug$9(AtomicReference result, Method method, View view, Object[] args, AtomicReference exception, CountDownLatch latch) {
    this.result = result;
    this.method = method;
    this.view = view;
    this.args = args;
    this.exception = exception;
    this.latch = latch;
    $$robo$init();
    constructorSite(this, result, method, view, args, exception, latch);
  }

  /**
   * What actually runs is the target of the linked run site.
   */
  public void run() {
    runSite(this);
  }

  /**
   * Leaves every field null and never invokes the constructor site; only __robo_data__ is filled.
   */
  public ViewDebug$9() {

    $$robo$init();
  }

  /**
   * The null check keeps the first value if this is called again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the constructor site. Racing threads may each build one, but keep stores only
   * the first. A linking error is cached too, so it is rethrown on every later construction.
   */
  private static void constructorSite(ViewDebug$9 instance, AtomicReference result, Method method, View view, Object[] args, AtomicReference exception, CountDownLatch latch) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError le) {
        linked = Linkage.keep(0, null, le);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, result, method, view, args, exception, latch);
    } catch (Throwable t) {
      // Rethrows the target's throwable unchanged, even if it is checked.
      throw Linkage.pass(t);
    }
  }

/**
 * Slot 1 caches the InvokeDynamicSupport.bootstrap handle, shared by the constructor and run
 * sites.
 */
private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError le) {
        linked = Linkage.keep(1, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match bootstrap's signature exactly; otherwise the lookup fails and failure turns it into
   * NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }

/**
 * The receiver followed by the six constructor arguments, in the order invokeExact passes them.
 */
private static MethodType constructorType() {
    Class<?>[] types = {ViewDebug$9.class, AtomicReference.class, Method.class, View.class, Object[].class, AtomicReference.class, CountDownLatch.class};
    return MethodType.methodType(Void.TYPE, types);
  }

/**
 * findSpecial prepends the receiver to innerConstructorType, so the handle's type equals
 * constructorType().
 */
private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewDebug$9.class, "$$robo$$android_view_ViewDebug_9$__constructor__", innerConstructorType(), ViewDebug$9.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError le) {
        linked = Linkage.keep(2, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }


/**
 * The six constructor parameters in declaration order; a mismatch makes findSpecial fail.
 */
private static MethodType innerConstructorType(){
    Class<?>[] types = {AtomicReference.class, Method.class, View.class, Object[].class, AtomicReference.class,
    CountDownLatch.class};
    return MethodType.methodType(Void.TYPE, types);
  }

/**
 * Slot 3 caches the run site, typed (ViewDebug$9)void. Because the type is void, invokeExact is
 * called without using a result.
 */
private static void runSite(ViewDebug$9 instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError le) {
        linked = Linkage.keep(3, null, le);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

private static MethodType runType() {
    Class<?>[] types = {ViewDebug$9.class};
    return MethodType.methodType(Void.TYPE, types);
  }

/**
 * Slot 4 holds the handle to the private run body, whose ()void type gains the receiver through
 * findSpecial.
 */
private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewDebug$9.class, "$$robo$$android_view_ViewDebug_9$run", roborunType(), ViewDebug$9.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError le) {
        linked = Linkage.keep(4, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType roborunType(){
      Class<?>[] types = {};
      return MethodType.methodType(Void.TYPE, types);
    }

/**
 * Slot 5 holds the init site, typed (ViewDebug$9)Object by initType. Its target's return value
 * becomes __robo_data__.
 */
private static java.lang.Object initSite(ViewDebug$9 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError le) {
        linked = Linkage.keep(5, null, le);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

/**
 * Slot 6 caches the bootstrapInit handle, looked up with the three-parameter signature from
 * initBootstrapType.
 */
private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError le) {
        linked = Linkage.keep(6, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

private static MethodType initBootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

private static MethodType initType() {
      Class<?>[] types = {ViewDebug$9.class};
      return MethodType.methodType(java.lang.Object.class, types);
    }

  // Lazily resolved linkage results, cached once per slot; a failed resolution is cached as its error.
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run handle, 5
     * init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored entry wins, and a losing caller receives that winner by re-reading the
     * slot.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the cached error on every use instead of returning a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the requested MethodType, and the returned site's target must have exactly that
     * type. Errors pass through unchanged, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Rejects a bootstrap that lacks a leading Lookup parameter, then converts its result to the
     * class given in args[2].
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Picks the LinkageError subclass matching the reflective exception, defaulting to
     * IncompatibleClassChangeError. It attaches the cause, or the exception itself when there is
     * no cause.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        le = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(e.getMessage());
      }
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The erased cast lets any throwable escape without being declared.
      throw (T) t;
    }
  }
}
