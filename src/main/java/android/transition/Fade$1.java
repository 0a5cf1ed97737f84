/*
 * Adapts a transition listener so that, once a transition ends, the captured view's transition
 * alpha is set back to 1.0. The outer Fade and the target view are stored in fields first. Then
 * the constructor and onTransitionEnd are each routed through a call site built by
 * InvokeDynamicSupport.bootstrap, which is handed a handle to the matching private $$robo$$ body.
 * Call sites, handles and any linkage error are created on first use and kept in the shared
 * Linkage$.cells array. Each later call reuses the cached entry, or rethrows its cached error.
 */
package android.transition;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Fade$1 extends Transition.TransitionListenerAdapter implements ShadowedObject {
  /**
   * Per-instance object returned by the "initializing" call site, filled in once by $$robo$init;
   * transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * View whose transition alpha the real onTransitionEnd body resets; it stays null when the
   * no-argument constructor is used.
   */
  View view;
  
  Fade fade;

  /**
   * Target of the handle built in constructorHandle (cell 2); the constructor reaches it only
   * through the call site in cell 0.
   */
  private void $$robo$$android_transition_Fade_1$__constructor__(Fade outerFade, View targetView) {}

  /**
   * Real listener body, reached through the handle in cell 4: it sets the view to fully opaque
   * (alpha 1.0) whatever transition ended. With view null, this throws NullPointerException.
   */
  private final void $$robo$$android_transition_Fade_1$onTransitionEnd(Transition transition) { view.setTransitionAlpha(1.0F); }

  private void __constructor__(Fade outerFade, View targetView) { $$robo$$android_transition_Fade_1$__constructor__(outerFade, targetView); }
  
  /**
   * Fields are assigned before $$robo$init and invokeConstructor, so any code reached through the
   * call sites already sees the Fade and View.
   */
  Fade$1(Fade outerFade, View targetView) {
    super();
    fade = outerFade;
    view = targetView;
    $$robo$init();
    invokeConstructor(this, outerFade, targetView);
  }
  
  /**
   * Does not run the body directly but dispatches through the call site in cell 3, so whatever
   * target the bootstrap installed decides what runs.
   */
  @Override
  public void onTransitionEnd(Transition transition) { invokeOnTransitionEnd(this, transition); }
  
  /**
   * Only sets up __robo_data__; fade and view stay null, and no constructor call site is invoked.
   */
  public Fade$1() {
    $$robo$init();
  }
  
  @Override
  protected void $$robo$init() {
    // The null check makes repeated calls harmless: only the first call runs the initializing call
    // site, and later calls keep that result.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }
  
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  /**
   * Links the constructor call site on first use and caches it in cell 0. Concurrent first callers
   * may each build one, but keep stores only the first, so all of them invoke the same site.
   */
  private static void invokeConstructor(Fade$1 $this, Fade outerFade, View targetView) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        // The arguments are lookup, name, expected type, target handle and 0; they line up with
        // bootstrapType's five parameters, and args[2] is the type that site checks the returned
        // target against.
        linkage = Linkage$.keep(0, 
            Linkage$.site(__robo_getBootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorType(), 
            constructorHandle(), 
            0), null);
      } catch (LinkageError linkageError) {
        // A failure is cached as well, so every later call rethrows this same error from
        // linkage.get() without trying to link again.
        linkage = Linkage$.keep(0, null, linkageError);
      } 
    }
    // invokeExact needs the target type to match (Fade$1, Fade, View)void exactly; site has
    // already rejected any call site whose target type differs.
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact($this, outerFade, targetView);
    } catch (Throwable throwable) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage$.pass(throwable);
    } 
  }
  
  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1; the constructor and onTransitionEnd
   * sites both use it.
   */
  private static MethodHandle __robo_getBootstrapMethod() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class, "bootstrap", 
              bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception) {
        // Turns the reflective exception into a matching LinkageError, so a missing or
        // inaccessible bootstrap method surfaces the same way as a failed link.
        linkage = Linkage$.keep(1, null, 
            Linkage$.failure(exception));
      }
      catch (LinkageError linkageError) {
        linkage = Linkage$.keep(1, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    // The order must match the argument order that Linkage$.site passes: lookup, name, type,
    // handle, int.
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };

    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterTypes = { Fade$1.class, Fade.class, View.class };

    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with Fade$1 as the special caller binds the private body without virtual
        // dispatch. The handle gains a leading receiver, so (Fade, View)void becomes (Fade$1,
        // Fade, View)void, matching constructorType.
        linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(
              Fade$1.class, "$$robo$$android_transition_Fade_1$__constructor__", 
              constructorSpecialType(), 
              Fade$1.class), null);
      }
      catch (ReflectiveOperationException exception) {
        linkage = Linkage$.keep(2, null, 
            Linkage$.failure(exception));
      }
      catch (LinkageError linkageError) {
        linkage = Linkage$.keep(2, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType constructorSpecialType() {
    Class<?>[] parameterTypes = { Fade.class, View.class };

    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the handle of the
   * real body.
   */
  private static void invokeOnTransitionEnd(Fade$1 $this, Transition transition) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, 
            Linkage$.site(__robo_getBootstrapMethod(), MethodHandles.lookup(), "onTransitionEnd", onTransitionEndType(), 
            onTransitionEndHandle(), 
            0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage$.keep(3, null, linkageError);
      } 
    }
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact($this, transition);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    } 
  }
  
  /**
   * The receiver comes first because it is passed explicitly; this equals the findSpecial handle's
   * type (Transition)void with Fade$1 prepended.
   */
  private static MethodType onTransitionEndType() {
    Class<?>[] parameterTypes = { Fade$1.class, Transition.class };

    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodHandle onTransitionEndHandle() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(
              Fade$1.class, "$$robo$$android_transition_Fade_1$onTransitionEnd", 
              onTransitionEndSpecialType(), 
              Fade$1.class), null);
      }
      catch (ReflectiveOperationException exception) {
        linkage = Linkage$.keep(4, null, 
            Linkage$.failure(exception));
      }
      catch (LinkageError linkageError) {
        linkage = Linkage$.keep(4, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType onTransitionEndSpecialType() {
    Class<?>[] parameterTypes = { Transition.class };

    return MethodType.methodType(void.class, parameterTypes);
  }
  
  /**
   * The initializing site gets only lookup, name and type, with no target handle, and its target
   * must have type (Fade$1)Object for invokeExact to return the data object.
   */
  private static Object invokeInitializing(Fade$1 $this) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, 
            Linkage$.site(__robo_getBootstrapMethodInit(), MethodHandles.lookup(), 
              "initializing", android_transition_Fade_1__robo_data_FIELD_initType()), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage$.keep(5, null, linkageError);
      } 
    }
    try {
      return ((CallSite)linkage.get()).getTarget().invokeExact($this);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    } 
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit into cell 6; its three-parameter type matches the
   * three arguments passed in invokeInitializing.
   */
  private static MethodHandle __robo_getBootstrapMethodInit() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class, "bootstrapInit", 
              android_transition_Fade_1__robo_data_FIELD_initBootstrapType()), null);
      }
      catch (ReflectiveOperationException exception) {
        linkage = Linkage$.keep(6, null, 
            Linkage$.failure(exception));
      }
      catch (LinkageError linkageError) {
        linkage = Linkage$.keep(6, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType android_transition_Fade_1__robo_data_FIELD_initBootstrapType() {
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };

    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType android_transition_Fade_1__robo_data_FIELD_initType() {
    Class<?>[] parameterTypes = { Fade$1.class };

    return MethodType.methodType(Object.class, parameterTypes);
  }

  // Lazily linked call sites and method handles, cached per cell together with any linkage failure.
  private static final class Linkage$ {
    /**
     * Seven cells, one per use: 0 constructor site, 1 bootstrap, 2 constructor handle, 3
     * onTransitionEnd site, 4 its handle, 5 initializing site, 6 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet stores only into an empty cell, and the re-read returns whichever entry won. A
     * caller whose own value lost the race gets the winner's value or error.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    
    /**
     * Holds either a value or an error; a stored error is thrown on every call, so a failed link
     * fails the same way each time.
     */
    Object get() {
      if (error != null)
        throw error; 
      return value;
    }
    
    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }

    @SuppressWarnings("unchecked")
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // Runs the bootstrap, then checks that it produced a CallSite whose target type equals the
        // requested MethodType in args[2]. Errors pass through unchanged, and any other throwable
        // is wrapped in BootstrapMethodError.
        Object object = bootstrap.invokeWithArguments(args);
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)object).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    @SuppressWarnings("unchecked")
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with that
     * exception as its cause. An exception whose cause is already a LinkageError returns that
     * cause as is.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError)exception.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(exception.getMessage()); 
      if (exception instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(exception.getMessage()); 
      if (exception instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(exception.getMessage()); 
      linkageError.initCause((exception.getCause() == null) ? exception : exception
          .getCause());
      return linkageError;
    }
  }
}
