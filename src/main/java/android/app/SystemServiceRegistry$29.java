/*
 * Builds the SearchManager that SystemServiceRegistry caches, from the caller's outer context and
 * its main thread's handler. Construction and createService both go through call sites
 * bootstrapped by InvokeDynamicSupport, each handed a findSpecial handle to a $$robo$$-prefixed
 * private body. The nested Linkage class keeps the resolved call sites, handles or LinkageErrors
 * in seven static cells so each is linked at most once. __robo_data__ is filled from the
 * initializing call site before the constructor call site is used.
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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$29 extends SystemServiceRegistry.CachedServiceFetcher<SearchManager>
    implements ShadowedObject {
  /**
   * Filled once by $$robo$init and returned by $$robo$getData; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_app_SystemServiceRegistry_29$__constructor__() {}

  /**
   * Body reached only through call site cell 3; unlike the power fetcher it needs no binder
   * lookup.
   */
  private final SearchManager $$robo$$android_app_SystemServiceRegistry_29$createService(ContextImpl reason) {
    return new SearchManager(reason.getOuterContext(), reason.mMainThread.getHandler());
  }

  private void __constructor__() { $$robo$$android_app_SystemServiceRegistry_29$__constructor__(); }

  /**
   * __robo_data__ is set before the constructor call site runs, so that order must be kept.
   */
  SystemServiceRegistry$29() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public SearchManager createService(ContextImpl reason) { return invokeCreateService(this, reason); }

  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() { return __robo_data__; }

  /**
   * First use links cell 0 with bootstrap arguments lookup, __constructor__,
   * (SystemServiceRegistry$29)void, the target handle and 0; a failed link is stored and rethrown
   * on every later construction.
   */
  private static void invokeConstructor(SystemServiceRegistry$29 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.cache(0, Linkage.bindCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorTargetHandle(), 0));
      } catch (LinkageError e) {
        linked = Linkage.cache(0, e);
      }
    }
    // Left as a statement so invokeExact sees type (SystemServiceRegistry$29)void; throwables from
    // the target are rethrown unchanged.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.cache(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()));
      } catch (ReflectiveOperationException e) {
        linked = Linkage.cache(1, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.cache(1, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType constructorType() {
    Class<?>[] args = { SystemServiceRegistry$29.class };
    return MethodType.methodType(void.class, args);
  }

  /**
   * findSpecial prepends the receiver, so the empty-argument body becomes
   * (SystemServiceRegistry$29)void and matches constructorType.
   */
  private static MethodHandle constructorTargetHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.cache(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$29.class, "$$robo$$android_app_SystemServiceRegistry_29$__constructor__", constructorTargetType(), SystemServiceRegistry$29.class));
      } catch (ReflectiveOperationException e) {
        linked = Linkage.cache(2, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.cache(2, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorTargetType() {
    Class<?>[] args = {  };
    return MethodType.methodType(void.class, args);
  }

  /**
   * Links cells 3 and 4 once. The target (ContextImpl)SearchManager becomes
   * (SystemServiceRegistry$29, ContextImpl)SearchManager after findSpecial, equal to
   * createServiceSiteType, so bindCallSite accepts it.
   */
  private static SearchManager invokeCreateService(SystemServiceRegistry$29 instance, ContextImpl reason) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.cache(3, Linkage.bindCallSite(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceTargetHandle(), 0));
      } catch (LinkageError e) {
        linked = Linkage.cache(3, e);
      }
    }
    try {
      // The SearchManager cast is part of the exact type invokeExact checks; without it the types
      // would differ and the call would fail.
      return (SearchManager) ((CallSite) linked.get()).getTarget().invokeExact(instance, reason);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?>[] args = { SystemServiceRegistry$29.class, ContextImpl.class };
    return MethodType.methodType(SearchManager.class, args);
  }

  private static MethodHandle createServiceTargetHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.cache(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$29.class, "$$robo$$android_app_SystemServiceRegistry_29$createService", createServiceTargetType(), SystemServiceRegistry$29.class));
      } catch (ReflectiveOperationException e) {
        linked = Linkage.cache(4, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.cache(4, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceTargetType() {
    Class<?>[] args = { ContextImpl.class };
    return MethodType.methodType(SearchManager.class, args);
  }

  /**
   * bootstrapInit gets only lookup, name and type, with no target handle; the Object it yields
   * through cell 5 becomes __robo_data__.
   */
  private static Object invokeInitializing(SystemServiceRegistry$29 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.cache(5, Linkage.bindCallSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()));
      } catch (LinkageError e) {
        linked = Linkage.cache(5, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.cache(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()));
      } catch (ReflectiveOperationException e) {
        linked = Linkage.cache(6, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.cache(6, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType initializingType() {
    Class<?>[] args = { SystemServiceRegistry$29.class };
    return MethodType.methodType(Object.class, args);
  }

  /**
   * Cell indices: 0 constructor site, 1 bootstrap, 2 constructor target, 3 createService site, 4
   * createService target, 5 initializing site, 6 bootstrapInit.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage cache(int cell, Object value, LinkageError error) {
      // Only the first compareAndSet into an empty cell wins; every caller then reads the same
      // stored Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    static Linkage cache(int cell, Object value) {
      return cache(cell, value, null);
    }

    static Linkage cache(int cell, LinkageError error) {
      return cache(cell, null, error);
    }

    /**
     * A cached error is thrown again on each access instead of retrying resolution.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object bindCallSite(
        MethodHandle bootstrapMethod,
        Object... bootstrapArgs) {
      try {
        Object result = bootstrapMethod.invokeWithArguments(bootstrapArgs);
        // The bootstrap must return a CallSite whose target has the
        // requested method type (bootstrapArgs[2]).
        if (result instanceof CallSite) {
          CallSite cs = (CallSite) result;
          if (!(cs.getTarget().type().equals(bootstrapArgs[2]))) {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
        return result;
      } catch (Error e) {
        // Errors keep their type; anything else becomes BootstrapMethodError, which callers cache
        // as a LinkageError.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Checks that the bootstrap has at least two parameters with Lookup first, then passes its
     * result through the identity handle for the class in bootstrapArgs[2]; a result that cannot
     * convert ends as BootstrapMethodError.
     */
    static Object bindConstant(
        MethodHandle bootstrapMethod,
        Object... bootstrapArgs) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2
            || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)bootstrapArgs[2])
          .invoke(bootstrapMethod.invokeWithArguments(bootstrapArgs));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is reused directly; otherwise later matches replace earlier ones, and
     * the new error's cause is the original cause, or the exception itself when it has none.
     */
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(
          e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * Throws t through an unchecked cast so checked throwables need no declaration; callers write
     * throw rethrow(t) so the catch block ends in a throw.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
    }
  }
}
