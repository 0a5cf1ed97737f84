/*
 * A pre-draw listener bound to a decor view and a floating action mode, whose construction,
 * pre-draw callback and per-instance data setup each go through a call site linked at run time by
 * Robolectric's InvokeDynamicSupport. Each entry point calls a static link method that, on first
 * use, builds a call site from a bootstrap handle, a call name, an expected method type and, for
 * two of them, a handle to a private body, then invokes the site's target with exact types. Linked
 * sites, handles and linking errors are cached in seven shared CallSiteLinkage cells, so later
 * calls reuse the first outcome, failures included.
 */
package com.android.internal.policy;

import android.view.ViewTreeObserver;

import com.android.internal.view.FloatingActionMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings("ALL")
public class PhoneWindow$DecorView$4 implements ViewTreeObserver.OnPreDrawListener, ShadowedObject {
  PhoneWindow.DecorView decorView;
  /**
   * The action mode whose window position the direct pre-draw body refreshes.
   */
  FloatingActionMode mode;
  /**
   * Per-instance data returned by the init call site; set at most once by $$robo$init.
   */
  public transient java.lang.Object __robo_data__;

  PhoneWindow$DecorView$4(  PhoneWindow.DecorView decorView   ,   FloatingActionMode mode  )  {
    this.decorView = decorView;
    this.mode = mode;
    // Runs before the constructor call site so __robo_data__ is already set when that site's
    // target is invoked.
    $$robo$init();
    PhoneWindow$DecorView$4.linkConstructor(this, decorView, mode);
  }

  /**
   * Sets up only the per-instance data; decorView and mode stay null.
   */
  public PhoneWindow$DecorView$4() {
    $$robo$init();
  }

  /**
   * Goes through the call site in cell 3; the bootstrap decides which target answers.
   */
  public boolean onPreDraw()  {
    return PhoneWindow$DecorView$4.linkOnPreDraw(this);
  }

  protected void $$robo$init() {
    // The null check keeps an existing value, so a repeated call does not replace the data.
    if(__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private void __constructor__(  PhoneWindow.DecorView decorView   ,   FloatingActionMode mode  )  {
    $$robo$$com_android_internal_policy_PhoneWindow_DecorView_4$__constructor__(decorView, mode);
  }

  /**
   * Target of the constructor handle in cell 2; the Java constructor already assigned the fields,
   * so this body has nothing to do.
   */
  private void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_4$__constructor__(  PhoneWindow.DecorView decorView   ,   FloatingActionMode mode  )  {
  }

  /**
   * Refreshes the floating mode's location in the window before each draw; returning true lets the
   * draw go ahead.
   */
  private final boolean $$robo$$com_android_internal_policy_PhoneWindow_DecorView_4$onPreDraw()  {
    this.mode.updateViewLocationInWindow();

    return true;
  }

  private static void linkConstructor(PhoneWindow$DecorView$4 self, PhoneWindow.DecorView decorView, FloatingActionMode mode) {
    // Cell 0 holds the constructor call site, or the error from linking it.
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
    if (callSiteLinkage == null) {
      try {
        // site gets the array [lookup, "__constructor__", constructorType, handle, 0], and args[2]
        // is the type the linked target must match.
        callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError linkageError) {
        // Caching the error means every later construction rethrows the same LinkageError instead
        // of retrying the link.
        callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite) callSiteLinkage.get();
      // invokeExact needs the target type to be exactly (PhoneWindow$DecorView$4, DecorView,
      // FloatingActionMode)void.
      callSite.getTarget().invokeExact(self, decorView, mode);
      return;
    } catch (java.lang.Throwable e) {
      // pass never returns; writing throw lets the method satisfy Java's return rules while any
      // throwable escapes unwrapped.
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
    if (callSiteLinkage == null) {
      try {
        // The handle's type must be (Lookup, String, MethodType, MethodHandle, int)CallSite; cell
        // 1 is shared by the constructor and pre-draw sites.
        callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        // Reflective failures are turned into LinkageError so they can be cached and thrown
        // unchecked.
        callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, classes);
  }

  private static MethodType constructorType() {
    Class<?>[] classes = {PhoneWindow$DecorView$4.class, PhoneWindow.DecorView.class, FloatingActionMode.class};
    return MethodType.methodType(void.class, classes);
  }

  private static MethodHandle constructorHandle() {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
    if (callSiteLinkage == null) {
      try {
        // findSpecial adds the receiver as a leading parameter, so superConstructorType
        // (DecorView, FloatingActionMode)void becomes (PhoneWindow$DecorView$4, DecorView,
        // FloatingActionMode)void, matching constructorType.
        callSiteLinkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$4.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_4$__constructor__", superConstructorType(), PhoneWindow$DecorView$4.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType superConstructorType() {
    Class<?>[] classes = {PhoneWindow.DecorView.class, FloatingActionMode.class};
    return MethodType.methodType(void.class, classes);
  }

  private static boolean linkOnPreDraw(PhoneWindow$DecorView$4 self) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
    if (callSiteLinkage == null) {
      try {
        // Same linking as cell 0, with the pre-draw name, type and body handle.
        callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawType(), onPreDrawHandle(), 0), null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite) callSiteLinkage.get();
      // The boolean cast fixes the symbolic return type invokeExact checks against
      // (PhoneWindow$DecorView$4)boolean.
      return (boolean) callSite.getTarget().invokeExact(self);
    } catch (java.lang.Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType onPreDrawType() {
    Class<?>[] classes = {PhoneWindow$DecorView$4.class};
    return MethodType.methodType(boolean.class, classes);
  }

  private static MethodHandle onPreDrawHandle() {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
    if (callSiteLinkage == null) {
      try {
        // With the receiver added, ()boolean becomes (PhoneWindow$DecorView$4)boolean, matching
        // onPreDrawType.
        callSiteLinkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$4.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_4$onPreDraw", booleanNoArgType(), PhoneWindow$DecorView$4.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType booleanNoArgType() {
    Class<?>[] classes = {};
    return MethodType.methodType(boolean.class, classes);
  }

  private static Object linkInit(PhoneWindow$DecorView$4 self) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
    if (callSiteLinkage == null) {
      try {
        // This site takes no body handle or int; args[2] is initType, so the target must be
        // (PhoneWindow$DecorView$4)Object.
        callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite) callSiteLinkage.get();
      // The Object cast keeps the symbolic type equal to initType for invokeExact.
      return (Object) callSite.getTarget().invokeExact(self);
    } catch (java.lang.Throwable e) {
      throw CallSiteLinkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
    if (callSiteLinkage == null) {
      try {
        // bootstrapInit must have type (Lookup, String, MethodType)CallSite, three parameters
        // fewer than bootstrap.
        callSiteLinkage = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, classes);
  }

  private static MethodType initType() {
    Class<?>[] classes = {PhoneWindow$DecorView$4.class};
    return MethodType.methodType(Object.class, classes);
  }

  // Holds each linked call site or handle, or the error from linking it, once per cell.
  private static final class CallSiteLinkage {
    /**
     * Indices 0, 3 and 5 hold call sites, 1, 2, 4 and 6 hold method handles.
     */
    final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      // When two threads link at once, only the first entry is stored and both callers get that
      // stored entry back.
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is rethrown on every lookup of that cell.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // Arguments are spread to the bootstrap in order, lookup first.
        Object target = bootstrap.invokeWithArguments(args);
        if (!(target instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) target).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return target;
      } catch (Error error) {
        throw error;
      } catch (java.lang.Throwable t) {
        // Wrapping in BootstrapMethodError, a LinkageError, lets the link methods' LinkageError
        // catch cache the failure.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (java.lang.Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // A LinkageError cause, such as one raised while loading a class, is kept as is.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }

      // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
      // same message and that exception as its cause.
      error.initCause(ex.getCause() != null ? ex.getCause() : ex);
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
      // The cast to T is erased at run time, so a checked exception passes through without being
      // wrapped.
      throw (T) e;
    }
  }

}
