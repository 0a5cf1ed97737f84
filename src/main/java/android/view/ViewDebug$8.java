/*
 * Wraps a reflective Method and a View in a Callable whose call() invokes that method on the view
 * with no arguments and returns its result. Neither construction nor call() runs its body
 * directly: each goes through a call site obtained from InvokeDynamicSupport bootstrap methods.
 * Every call site and handle is linked once and cached in the nested Linkage's static seven-slot
 * array, so all instances share it. The constructor stores the fields, then fills __robo_data__
 * through the init site, and only then invokes the constructor site. call() goes through its own
 * site, and that site's bootstrap is handed a handle to the private method that does the
 * reflective invoke.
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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ViewDebug$8 implements Callable<Object>, ShadowedObject {
  /**
   * Per-instance data produced by initSite. It is assigned only while null, so it is set at most
   * once, and transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * Reflective target and receiver captured by the constructor. call() passes no arguments, so
   * Method.invoke throws IllegalArgumentException if the method declares parameters.
   */
  Method method;
  View view;

  /**
   * Has an empty body; the public constructor assigns the fields itself before the constructor
   * site runs.
   */
  private void $$robo$$android_view_ViewDebug_8$__constructor__(Method method, View view) {}

  /**
   * A null argument array is accepted by Method.invoke for a zero-parameter method. An exception
   * thrown by the view method arrives wrapped in InvocationTargetException, which propagates
   * unchanged.
   */
  private final Object $$robo$$android_view_ViewDebug_8$call() throws IllegalAccessException, InvocationTargetException {
    return this.method.invoke(this.view, (Object[]) null);
  }

  private void __constructor__(Method method, View view) {
    $$robo$$android_view_ViewDebug_8$__constructor__(method, view);
  }

  /**
   * Order matters: both fields are set before any site is invoked, and initSite runs before
   * constructorSite, so __robo_data__ is already filled when the constructor site's target runs.
   */
  ViewDebug$8(Method method, View view) {
    this.method = method;
    this.view = view;
    $$robo$init();
    constructorSite(this, method, view);
  }

  /**
   * The value returned is whatever the linked call site's target returns, not necessarily the
   * private body's result.
   */
  public Object call() throws IllegalAccessException, InvocationTargetException {
    return callSite(this);
  }

  /**
   * Only fills __robo_data__; method and view stay null and the constructor site is not invoked.
   */
  public ViewDebug$8() {

    $$robo$init();
  }

  /**
   * The null check makes a second call keep the first value instead of invoking initSite again.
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
   * Slot 0 holds the linked constructor call site. Two racing threads may each build a site, but
   * Linkage.keep stores only the first and both use it. A LinkageError from linking is cached as
   * well, so every later construction rethrows the same error without retrying.
   */
  private static void constructorSite(ViewDebug$8 instance, Method method, View view) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          // The bootstrap receives the name, the exact type (ViewDebug$8, Method, View)void, the
          // handle to the empty-bodied private method and the int 0. Linkage.site rejects any
          // target whose type differs from constructorType().
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError le) {
          linked = Linkage.keep(0, null, le);
        }
      }
      try {
        ((CallSite) linked.get()).getTarget().invokeExact(instance, method, view);
      } catch (Throwable t) {
        // pass rethrows the target's throwable unchanged, checked ones included, without wrapping.
        throw Linkage.pass(t);
      }
    }

/**
 * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap, which the constructor and
 * call sites share. A lookup failure is converted by failure into a LinkageError and cached just
 * like a success.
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
 * Must match bootstrap's declared signature exactly; otherwise findStatic throws
 * NoSuchMethodException, which failure maps to NoSuchMethodError.
 */
private static MethodType bootstrapType() {
      Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, types);
    }

private static MethodType constructorType() {
      Class<?>[] types = {ViewDebug$8.class, Method.class, View.class};
      return MethodType.methodType(Void.TYPE, types);
    }

/**
 * findSpecial with this class as caller gives a non-virtual handle to the private method. The
 * receiver becomes the first parameter, so its type is (ViewDebug$8, Method, View)void, which
 * matches constructorType().
 */
private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewDebug$8.class, "$$robo$$android_view_ViewDebug_8$__constructor__", innerConstructorType(), ViewDebug$8.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError le) {
          linked = Linkage.keep(2, null, le);
        }
      }
      return (MethodHandle) linked.get();
    }

  private static MethodType innerConstructorType(){
      Class<?>[] types = {Method.class, View.class};
      return MethodType.methodType(Void.TYPE, types);
    }

/**
 * Slot 3 caches the call() site, typed (ViewDebug$8)Object. invokeExact needs the cast to Object
 * on its result so that the call's type matches exactly; without it, WrongMethodTypeException is
 * thrown.
 */
private static Object callSite(ViewDebug$8 instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "call", callType(), callHandle(), 0), null);
      } catch (LinkageError le) {
        linked = Linkage.keep(3, null, le);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

private static MethodType callType() {
      Class<?>[] types = {ViewDebug$8.class};
      return MethodType.methodType(java.lang.Object.class, types);
    }

/**
 * Slot 4 holds the handle to the private reflective body. robocallType gives ()Object and
 * findSpecial prepends the receiver.
 */
private static MethodHandle callHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewDebug$8.class, "$$robo$$android_view_ViewDebug_8$call", robocallType(), ViewDebug$8.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError le) {
          linked = Linkage.keep(4, null, le);
        }
      }
      return (MethodHandle) linked.get();
    }

  private static MethodType robocallType(){
      Class<?>[] types = {};
      return MethodType.methodType(Object.class, types);
    }

/**
 * Slot 5 holds the init site, built by bootstrapInit from only a lookup, a name and a type, with
 * no target handle. The value its target returns becomes __robo_data__.
 */
private static java.lang.Object initSite(ViewDebug$8 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", callType()), null);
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
 * Slot 6 caches the bootstrapInit handle, whose three-parameter signature comes from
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

  // Lazily resolved linkage results, cached once per slot; a failed resolution is cached as its error.
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 call site, 4 call handle, 5
     * init site, 6 init bootstrap. An entry only goes from null to set.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null lets the first stored result win. Re-reading the slot hands a losing
     * caller the winner's entry rather than its own.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is rethrown on every use, and it is the same error object each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args follow the bootstrap's parameter order (lookup, name, type, ...), so args[2] is the
     * requested MethodType. The returned site's target must have exactly that type. Errors pass
     * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
     * Requires the bootstrap's first parameter to be a Lookup. It then passes the bootstrap's
     * result through an identity handle for the class in args[2], which fails if the result is not
     * of that class.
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
     * Maps each reflective failure to the matching LinkageError. IllegalAccessException becomes
     * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
     * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. A cause
     * that is already a LinkageError is returned as is.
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
      // The cast to T is erased, so the throwable leaves unchanged. The RuntimeException return
      // type only lets callers write throw pass(t).
      throw (T) t;
    }
  }

}
