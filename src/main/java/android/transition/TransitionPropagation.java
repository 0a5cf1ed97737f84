/*
 * Abstract type whose subclasses compute a long start delay from a scene root, a transition and
 * start and end TransitionValues, record values into a TransitionValues, and name their
 * properties. The only concrete code supports construction. The constructor first creates
 * per-instance data through an initializing call site, then runs the empty constructor body
 * through a call site from InvokeDynamicSupport's bootstrap. Both call sites and their handles are
 * cached per class in five Linkage cells, and failures are cached and rethrown the same way.
 */
package android.transition;

import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class TransitionPropagation implements ShadowedObject {

  /**
   * Set once per instance by $$robo$init and returned by $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * Empty body bound by constructorHandle and reached only through the constructor call site.
   */
  private void $$robo$$android_transition_TransitionPropagation$__constructor__() {
  }

  public abstract long getStartDelay(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues);

  public abstract void captureValues(TransitionValues transitionValues);

  public abstract String[] getPropagationProperties();

  private void __constructor__() {
    $$robo$$android_transition_TransitionPropagation$__constructor__();
  }

  /**
   * Data is created before the constructor call site runs, so that call already sees __robo_data__
   * set.
   */
  public TransitionPropagation() {
    $$robo$init();
    TransitionPropagation.invokeConstructor(this);
  }

  /**
   * Protected so subclasses can override it; the null check prevents a second initialization.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = TransitionPropagation.initializeData(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  // --- Robolectric constructor invoker ------------------------------------
  private static void invokeConstructor(final TransitionPropagation thiz) {
    // Cell 0 holds the constructor call site, linked on first use only.
    Linkage<CallSite> linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The trailing 0 and the body handle go to the bootstrap; site() then checks that the
        // target type equals constructorType.
        linkage = Linkage.keep(0, Linkage.site(TransitionPropagation.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", TransitionPropagation.constructorType(), TransitionPropagation.constructorHandle(), 0), null);
      } catch (LinkageError le) {
        linkage = Linkage.keep(0, null, le);
      }
    }
    try {
      // Only the receiver is passed, matching constructorType (TransitionPropagation)void exactly.
      linkage.get().getTarget().invokeExact(thiz);
    } catch (Throwable $ex) {
      throw Linkage.<RuntimeException>pass($ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage<MethodHandle> linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // Cell 1 holds the shared bootstrap handle, resolved from InvokeDynamicSupport.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", TransitionPropagation.bootstrapType()), null);
      } catch (ReflectiveOperationException rE) {
        linkage = Linkage.keep(1, null, Linkage.failure(rE));
      } catch (LinkageError le) {
        linkage = Linkage.keep(1, null, le);
      }
    }
    return linkage.get();
  }

  private static MethodType bootstrapType() {
    Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType constructorType() {
    // Only the receiver, since constructorHandleType is empty and findSpecial prepends the
    // receiver to give (TransitionPropagation)void.
    Class[] ptypes = new Class[]{TransitionPropagation.class};
    return MethodType.methodType(void.class, ptypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage<MethodHandle> linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // Binds the private empty body directly; a lookup failure becomes a cached LinkageError
        // through failure().
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TransitionPropagation.class, "$$robo$$android_transition_TransitionPropagation$__constructor__", TransitionPropagation.constructorHandleType(), TransitionPropagation.class), null);
      } catch (ReflectiveOperationException rE) {
        linkage = Linkage.keep(2, null, Linkage.failure(rE));
      } catch (LinkageError le) {
        linkage = Linkage.keep(2, null, le);
      }
    }
    return linkage.get();
  }

  private static MethodType constructorHandleType() {
    Class[] ptypes = new Class[]{};
    return MethodType.methodType(void.class, ptypes);
  }

  // --- Robolectric init ---------------------------------------------------
  private static Object initializeData(final TransitionPropagation thiz) {
    // Cell 3 holds the init call site, bootstrapped with lookup, name and type only.
    Linkage<CallSite> linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(TransitionPropagation.initBootstrapHandle(), MethodHandles.lookup(), "initializing", TransitionPropagation.initType()), null);
      } catch (LinkageError le) {
        linkage = Linkage.keep(3, null, le);
      }
    }
    try {
      // The cast keeps the return type Object so that invokeExact matches initType.
      return (Object) linkage.get().getTarget().invokeExact(thiz);
    } catch (Throwable $ex) {
      throw Linkage.<RuntimeException>pass($ex);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage<MethodHandle> linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // Cell 4 holds the bootstrapInit handle, resolved with the three-parameter
        // initBootstrapType.
        linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", TransitionPropagation.initBootstrapType()), null);
      } catch (ReflectiveOperationException rE) {
        linkage = Linkage.keep(4, null, Linkage.failure(rE));
      } catch (LinkageError le) {
        linkage = Linkage.keep(4, null, le);
      }
    }
    return linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType initType() {
    Class[] ptypes = new Class[]{TransitionPropagation.class};
    return MethodType.methodType((Class) Object.class, ptypes);
  }

  private static final class Linkage<T> {

    /**
     * Five slots, indexed 0 to 4: constructor site, bootstrap, constructor body, init site and
     * init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object target, LinkageError error) {
      this.value = target;
      this.error = error;
    }

    static Linkage keep(int id, Object target, LinkageError error) {
      // The first writer wins; a later keep for a filled slot returns the stored entry and drops
      // its own arguments.
      cells.compareAndSet(id, null, new Linkage(target, error));
      return cells.get(id);
    }

    T get() {
      // Successes and failures are both cached, so a failed link throws on every call rather than
      // being retried.
      if (error != null) {
        throw error;
      }
      return (T) value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // Bootstrap results that are not CallSites, or whose target type differs from args[2], are
        // rejected.
        final Object callsite = bootstrap.invokeWithArguments(args);
        if (!(callsite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)callsite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callsite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a Lookup-first bootstrap with at least two parameters before converting its
        // result to args[2]'s class.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // An existing LinkageError cause is reused; otherwise the reflective exception type picks
      // the error, defaulting to IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        ret = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        ret = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        ret = new NoSuchFieldError(e.getMessage());
      }
      ret.initCause(e.getCause() == null ? e : e.getCause());
      return ret;
    }

    /**
     * Throws t unchanged through an unchecked generic cast; callers write throw pass(t), but
     * control never returns from here.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
