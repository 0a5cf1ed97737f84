/*
 * Robolectric-instrumented anonymous subclass of SharedElementCallback whose constructor first
 * fills per-instance data and then dispatches "__constructor__" through dynamically linked call
 * sites. Both call sites and their bootstrap handles are resolved lazily through
 * InvokeDynamicSupport and cached in the five atomic slots of Linkage. A linking failure is cached
 * too, so later constructions rethrow the same error instead of retrying. $$robo$init must run
 * before linkConstructor so the data exists before the constructor target runs.
 */
package android.app;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SharedElementCallback$1 extends SharedElementCallback
    implements ShadowedObject {
  /**
   * Set once by $$robo$init from the "initializing" call site; transient, so Java serialization
   * skips it.
   */
  public transient Object __robo_data__;

  /**
   * Empty body that constructorHandle binds, making it the handle passed to the constructor
   * bootstrap.
   */
  private void $$robo$$android_app_SharedElementCallback_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_app_SharedElementCallback_1$__constructor__();
  }

  /**
   * Init comes first so any handler reached through the constructor call site already finds
   * __robo_data__ set.
   */
  SharedElementCallback$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  protected void $$robo$init() {
    // The null check stops a repeated call from invoking the init call site again and replacing
    // the existing data.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the call site. The bootstrap receives the lookup, the name "__constructor__",
   * the type (SharedElementCallback$1)void, the empty-body handle and the flag 0. invokeExact
   * needs that exact type, which Linkage.site checks against args[2].
   */
  private static void linkConstructor(SharedElementCallback$1 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      // pass rethrows any Throwable unchanged, including checked ones, without wrapping.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 holds InvokeDynamicSupport.bootstrap; reflective failures are turned into
   * LinkageErrors, so get() rethrows them on every call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {SharedElementCallback$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as caller gives a non-virtual handle to the private body. The
   * receiver is prepended, so its type (SharedElementCallback$1)void matches constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SharedElementCallback$1.class, "$$robo$$android_app_SharedElementCallback_1$__constructor__", noArgsType(), SharedElementCallback$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 3 caches the "initializing" site, and its target's result becomes the instance data. Here
   * args[2] is initType, the type that site checks.
   */
  private static Object linkInit(SharedElementCallback$1 instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 4; bootstrapInit takes only lookup, name and type, unlike the five-argument constructor
   * bootstrap.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {SharedElementCallback$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {
    /**
     * Each slot holds either a linked value or the LinkageError from linking it; slots 0 to 4 are
     * used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // First writer wins: if two threads race on slot 1, the loser's compareAndSet fails and both
      // return the winner's entry, so all callers share one handle or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // Rethrows the same cached error object every time the slot is read.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        // The bootstrap result must be a CallSite whose target type equals args[2]; otherwise
        // invokeExact in the callers would fail.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires at least two bootstrap parameters with Lookup first. The result is run through
        // identity on the class in args[2], which converts it to that type.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=
            MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned directly. Otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to their matching Errors, and anything
      // else becomes IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
