/*
 * Removes a finished transition from the shared list of transitions running under its
 * MultiListener's scene root. The constructor and onTransitionEnd do not run their bodies
 * directly: each one goes through a call site built by InvokeDynamicSupport's bootstrap around a
 * handle to the private $$robo$$ body method. Call sites and handles are cached once per class in
 * Linkage cells. Construction stores both fields first, then creates per-instance data through the
 * initializing call site, and only then runs the constructor call site.
 */
package android.transition;

import android.util.ArrayMap;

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
 * Extends the listener adapter so that only onTransitionEnd is overridden; ShadowedObject exposes
 * the per-instance data through $$robo$getData.
 */
public class TransitionManager$MultiListener$1 extends Transition.TransitionListenerAdapter implements ShadowedObject {

  /**
   * Filled once by $$robo$init from the initializing call site; transient, so Java serialization
   * skips it.
   */
  public transient Object __robo_data__;
  /**
   * Maps a scene root to the ArrayList of transitions running under it; onTransitionEnd reads only
   * the entry for multiListener.mSceneRoot.
   */
  ArrayMap runningTransitions;
  TransitionManager.MultiListener multiListener;

  /**
   * Empty target of the constructor call site; the fields are filled by the two-argument
   * constructor before that call, not here.
   */
  private void $$robo$$android_transition_TransitionManager_MultiListener_1$__constructor__(TransitionManager.MultiListener multiListener, ArrayMap transitionsByScene) {
  }

  private final void $$robo$$android_transition_TransitionManager_MultiListener_1$onTransitionEnd(Transition transition) {
    // Assumes the map already holds a list for this scene root; a missing entry makes the next
    // line throw NullPointerException.
    ArrayList currentTransitions = (ArrayList) this.runningTransitions.get(multiListener.mSceneRoot);
    // ArrayList.remove(Object) drops the first equal element and does nothing when it is absent,
    // so a repeated end event for the same transition changes nothing.
    currentTransitions.remove(transition);
  }

  /**
   * The constructor call site is linked to the $$robo$$ body by name, not to this delegate.
   */
  private void __constructor__(TransitionManager.MultiListener multiListener, ArrayMap transitionsByScene) {
    $$robo$$android_transition_TransitionManager_MultiListener_1$__constructor__(multiListener, transitionsByScene);
  }

  /**
   * Fields are assigned before $$robo$init and the call site run, so both already see them set.
   */
  TransitionManager$MultiListener$1(TransitionManager.MultiListener multiListener, ArrayMap runningTransitions) {
    this.multiListener = multiListener;
    this.runningTransitions = runningTransitions;
    this.$$robo$init();
    TransitionManager$MultiListener$1.invokeConstructor(this, multiListener, runningTransitions);
  }

  @Override
  public void onTransitionEnd(Transition transition) {
    // Routed through the call site cached in cell 3, so the target returned by the bootstrap
    // decides whether the removal body runs.
    TransitionManager$MultiListener$1.invokeOnTransitionEnd(this, transition);
  }

  /**
   * Leaves runningTransitions and multiListener null, so onTransitionEnd on such an instance would
   * fail when it dereferences them.
   */
  public TransitionManager$MultiListener$1() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps data creation to one run per instance, even if $$robo$init is reached
    // more than once.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = TransitionManager$MultiListener$1.initializeData(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  // --- Robolectric constructor invoker ------------------------------------
  private static void invokeConstructor(final TransitionManager$MultiListener$1 thiz, final TransitionManager.MultiListener listener, final ArrayMap map) {
    // Cell 0 holds the constructor call site; a null slot means it is not linked yet.
    Linkage<CallSite> linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // Bootstrap arguments are lookup, name, type, body handle and 0; Linkage.site then checks
        // the returned target against constructorType.
        linkage = Linkage.keep(0, Linkage.site(TransitionManager$MultiListener$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", TransitionManager$MultiListener$1.constructorType(), TransitionManager$MultiListener$1.constructorHandle(), 0), null);
      } catch (LinkageError le) {
        // The failure is cached as well, so every later construction rethrows the same error from
        // get() without relinking.
        linkage = Linkage.keep(0, null, le);
      }
    }
    try {
      // invokeExact needs the static types to match (TransitionManager$MultiListener$1,
      // MultiListener, ArrayMap)void exactly.
      linkage.get().getTarget().invokeExact(thiz, listener, map);
    } catch (Throwable $ex) {
      // Rethrows any throwable unchanged, checked ones included, without wrapping it.
      throw Linkage.<RuntimeException>pass($ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage<MethodHandle> linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // Resolves InvokeDynamicSupport.bootstrap with the five-parameter bootstrapType, taking
        // lookup, name, type, handle and int and returning a CallSite.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", TransitionManager$MultiListener$1.bootstrapType()), null);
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
    // Includes the receiver, while constructorHandleType leaves it out; findSpecial prepends it,
    // so the two types line up as (this class, MultiListener, ArrayMap)void.
    Class[] ptypes = new Class[]{TransitionManager$MultiListener$1.class, TransitionManager.MultiListener.class, ArrayMap.class};
    return MethodType.methodType(void.class, ptypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage<MethodHandle> linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds the private body without virtual dispatch.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TransitionManager$MultiListener$1.class, "$$robo$$android_transition_TransitionManager_MultiListener_1$__constructor__", TransitionManager$MultiListener$1.constructorHandleType(), TransitionManager$MultiListener$1.class), null);
      } catch (ReflectiveOperationException rE) {
        linkage = Linkage.keep(2, null, Linkage.failure(rE));
      } catch (LinkageError le) {
        linkage = Linkage.keep(2, null, le);
      }
    }
    return linkage.get();
  }

  private static MethodType constructorHandleType() {
    Class[] ptypes = new Class[]{TransitionManager.MultiListener.class, ArrayMap.class};
    return MethodType.methodType(void.class, ptypes);
  }

  // --- Robolectric method invoker -----------------------------------------
  private static void invokeOnTransitionEnd(final TransitionManager$MultiListener$1 thiz, final Transition transition) {
    // Cell 3 holds the onTransitionEnd call site; its linking and caching follow the constructor
    // path.
    Linkage<CallSite> linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(TransitionManager$MultiListener$1.bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", TransitionManager$MultiListener$1.onTransitionEndType(), TransitionManager$MultiListener$1.onTransitionEndHandle(), 0), null);
      } catch (LinkageError le) {
        linkage = Linkage.keep(3, null, le);
      }
    }
    try {
      linkage.get().getTarget().invokeExact(thiz, transition);
    } catch (Throwable $ex) {
      throw Linkage.<RuntimeException>pass($ex);
    }
  }

  private static MethodType onTransitionEndType() {
    Class[] ptypes = new Class[]{TransitionManager$MultiListener$1.class, Transition.class};
    return MethodType.methodType(void.class, ptypes);
  }

  private static MethodHandle onTransitionEndHandle() {
    Linkage<MethodHandle> linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // Binds the private removal body; its handle type becomes (this class, Transition)void
        // once the receiver is prepended.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TransitionManager$MultiListener$1.class, "$$robo$$android_transition_TransitionManager_MultiListener_1$onTransitionEnd", TransitionManager$MultiListener$1.onTransitionEndHandleType(), TransitionManager$MultiListener$1.class), null);
      } catch (ReflectiveOperationException rE) {
        linkage = Linkage.keep(4, null, Linkage.failure(rE));
      } catch (LinkageError le) {
        linkage = Linkage.keep(4, null, le);
      }
    }
    return linkage.get();
  }

  private static MethodType onTransitionEndHandleType() {
    Class[] ptypes = new Class[]{Transition.class};
    return MethodType.methodType(void.class, ptypes);
  }

  // --- Robolectric init ---------------------------------------------------
  private static Object initializeData(final TransitionManager$MultiListener$1 thiz) {
    // Cell 5 uses bootstrapInit, whose arguments are only lookup, name and type, with no body
    // handle.
    Linkage<CallSite> linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(TransitionManager$MultiListener$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", TransitionManager$MultiListener$1.initType()), null);
      } catch (LinkageError le) {
        linkage = Linkage.keep(5, null, le);
      }
    }
    try {
      // The (Object) cast keeps the call's return type Object, which invokeExact needs to match
      // initType.
      return (Object) linkage.get().getTarget().invokeExact(thiz);
    } catch (Throwable $ex) {
      throw Linkage.<RuntimeException>pass($ex);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage<MethodHandle> linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", TransitionManager$MultiListener$1.initBootstrapType()), null);
      } catch (ReflectiveOperationException rE) {
        linkage = Linkage.keep(6, null, Linkage.failure(rE));
      } catch (LinkageError le) {
        linkage = Linkage.keep(6, null, le);
      }
    }
    return linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType initType() {
    Class[] ptypes = new Class[]{TransitionManager$MultiListener$1.class};
    return MethodType.methodType((Class) Object.class, ptypes);
  }

  private static final class Linkage<T> {

    /**
     * Seven slots, indexed 0 to 6: constructor site, bootstrap, constructor body, onTransitionEnd
     * site, its body, init site and init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object target, LinkageError error) {
      this.value = target;
      this.error = error;
    }

    static Linkage keep(int id, Object target, LinkageError error) {
      // compareAndSet keeps the first stored Linkage when threads race; the losers' values are
      // dropped and every caller gets the winner back.
      cells.compareAndSet(id, null, new Linkage(target, error));
      return cells.get(id);
    }

    T get() {
      // A cached linkage error is thrown again on every access.
      if (error != null) {
        throw error;
      }
      return (T) value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        final Object callsite = bootstrap.invokeWithArguments(args);
        if (!(callsite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType, as in ("__constructor__" lookup, name,
        // constructorType, …), so a target of any other type is rejected.
        if (!((CallSite)callsite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callsite;
      } catch (Error e) {
        // Errors such as LinkageError pass through; any other throwable is wrapped in
        // BootstrapMethodError.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Rejects bootstraps with fewer than two parameters or whose first parameter is not a
        // Lookup, then converts the bootstrap result to the type in args[2].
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
      // A LinkageError cause is returned as is; otherwise the error kind follows the exception, so
      // NoSuchMethodException becomes NoSuchMethodError and an unmatched type becomes
      // IncompatibleClassChangeError.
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
      // The cause is the exception's own cause when it has one, otherwise the exception itself, so
      // the reflective detail is kept.
      ret.initCause(e.getCause() == null ? e : e.getCause());
      return ret;
    }

    /**
     * The unchecked cast lets a checked throwable escape without being declared; the
     * RuntimeException return type exists only so callers can write throw, since the method never
     * returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
