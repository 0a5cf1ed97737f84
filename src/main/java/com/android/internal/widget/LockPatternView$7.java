/*
 * Animation listener that copies a ValueAnimator's current float value into a cell state's radius
 * and then redraws the view. The public constructor and onAnimationUpdate do not run their bodies
 * directly. Each one goes through a call site built by InvokeDynamicSupport.bootstrap, whose
 * target is a handle to the matching private $$robo$$ method that holds the real body. The nested
 * Linkage class keeps the bootstrap handles, the body handles, the call sites and any linking
 * error in seven shared atomic slots, and every later call reuses whatever is stored first.
 * Per-instance data from InvokeDynamicSupport.bootstrapInit is placed in __robo_data__ during
 * construction.
 */
package com.android.internal.widget;

import android.animation.ValueAnimator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The two-argument constructor sets view and state; the no-argument constructor leaves both null.
 */
public class  LockPatternView$7 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject {
    LockPatternView view;
    LockPatternView.CellState state;
    /**
     * The body is empty; the real constructor has already assigned the fields before this is
     * reached through the constructor call site.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_7$__constructor__(LockPatternView lockPatternView, LockPatternView.CellState cellState) {
    }
    /**
     * The animator's current value is unboxed as Float, so the animator must produce Float values
     * or the cast throws ClassCastException; invalidate then asks the view to redraw with the new
     * radius.
     */
    private final void $$robo$$com_android_internal_widget_LockPatternView_7$onAnimationUpdate(ValueAnimator valueAnimator) {
     state.radius = (Float) valueAnimator.getAnimatedValue();
     view.invalidate();
    }
    private void __constructor__(LockPatternView view, LockPatternView.CellState state) {
        $$robo$$com_android_internal_widget_LockPatternView_7$__constructor__(view, state);
    }
    /**
     * The order matters: the fields are set first, then $$robo$init creates the per-instance data,
     * and only then is the constructor call site invoked, so whatever target it reaches sees both
     * the fields and __robo_data__ already set.
     */
    LockPatternView$7(LockPatternView view, LockPatternView.CellState state) {
        super();
        this.view = view;
        this.state = state;
        $$robo$init();
        invokeConstructor(this, view, state);
    }
    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The call goes through call site slot 3 instead of calling the private body, so the
        // bootstrap decides which target actually runs.
        invokeOnAnimationUpdate(this, animator);
    }
    public LockPatternView$7() {
        super();
        $$robo$init();
    }
    /**
     * Data is created only while __robo_data__ is null, so repeated calls create it at most once
     * per instance.
     */
    protected void $$robo$init() {
       if(__robo_data__ == null) {
          __robo_data__ = initializeData(this);
       }
    }
    public Object $$robo$getData() {
       return __robo_data__;
    }
    /**
     * Marked transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Slot 0 is linked lazily. The call site is built from the bootstrap handle (slot 1), the type
     * (LockPatternView$7, LockPatternView, CellState)void, the body handle (slot 2) and a final
     * int of 0. A LinkageError raised while linking is stored in the slot, so every later call
     * rethrows that same error instead of trying again.
     */
    private static void invokeConstructor(LockPatternView$7 _this, LockPatternView view, LockPatternView.CellState state) {
       Linkage linked = Linkage.cells.get(0);
       if (linked==null) {
          try {
             MethodHandle bootstrap = bootstrapHandle();
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = constructorType();
             MethodHandle addr = constructorHandle();
             Object site = Linkage.site(bootstrap, lookup, "__constructor__", type, addr, 0);
             linked = Linkage.keep(0, site, null);
          } catch (LinkageError error) {
             linked = Linkage.keep(0, null, error);
          }
       }
       try {
          // invokeExact needs the target type to match the call's (LockPatternView$7,
          // LockPatternView, CellState)void exactly; Linkage.site checked that type at link time.
          MethodHandle site = ((CallSite)linked.get()).getTarget();
          site.invokeExact(_this, view, state);
       } catch (Throwable t) {
          // pass rethrows the target's throwable unchanged, checked or unchecked, so callers see
          // the original exception.
          throw Linkage.pass(t);
       }
    }
    /**
     * The static InvokeDynamicSupport.bootstrap method is resolved once into slot 1; a reflective
     * failure is turned into a LinkageError by failure and cached in the slot.
     */
    private static MethodHandle bootstrapHandle() {
       Linkage linked = Linkage.cells.get(1);
       if (linked==null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = bootstrapType();
             MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", type);
             linked = Linkage.keep(1, handle, null);
          } catch (ReflectiveOperationException error) {
             linked = Linkage.keep(1, null, Linkage.failure(error));
          } catch (LinkageError error) {
             linked = Linkage.keep(1, null, error);
          }
       }
       return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
       // The parameter order must match the arguments given to Linkage.site: lookup, name, type,
       // body handle, int.
       Class<?>[] values = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
       return MethodType.methodType(CallSite.class, values);
    }
    private static MethodType constructorType() {
       // The receiver is the first parameter here, while constructorImplType leaves it out because
       // findSpecial adds the receiver to the handle itself.
       Class<?>[] values = new Class<?>[] {LockPatternView$7.class, LockPatternView.class, LockPatternView.CellState.class};
       return MethodType.methodType(Void.TYPE, values);
    }
    private static MethodHandle constructorHandle() {
       Linkage linked = Linkage.cells.get(2);
       if (linked==null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = constructorImplType();
             // findSpecial with this class as the caller binds the private method without virtual
             // dispatch, which yields a handle of type (LockPatternView$7, LockPatternView,
             // CellState)void.
             MethodHandle handle = lookup.findSpecial(LockPatternView$7.class, "$$robo$$com_android_internal_widget_LockPatternView_7$__constructor__", type, LockPatternView$7.class);
             linked = Linkage.keep(2, handle, null);
          } catch (ReflectiveOperationException error) {
             linked = Linkage.keep(2, null, Linkage.failure(error));
          } catch (LinkageError error) {
             linked = Linkage.keep(2, null, error);
          }
       }
       return (MethodHandle) linked.get();
    }
    private static MethodType constructorImplType() {
       Class<?>[] values = new Class<?>[] {LockPatternView.class, LockPatternView.CellState.class};
       return MethodType.methodType(Void.TYPE, values);
    }
    /**
     * This follows the same pattern as invokeConstructor, using slot 3 for the site and slot 4 for
     * the body handle, with type (LockPatternView$7, ValueAnimator)void.
     */
    private static void invokeOnAnimationUpdate(LockPatternView$7 _this, ValueAnimator animator) {
       Linkage linked = Linkage.cells.get(3);
       if (linked==null) {
          try {
             MethodHandle bootstrap = bootstrapHandle();
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = onAnimationUpdateType();
             MethodHandle addr = onAnimationUpdateHandle();
             Object site = Linkage.site(bootstrap, lookup, "onAnimationUpdate", type, addr, 0);
             linked = Linkage.keep(3, site, null);
          } catch (LinkageError error) {
             linked = Linkage.keep(3, null, error);
          }
       }
       try {
          MethodHandle site = ((CallSite)linked.get()).getTarget();
          site.invokeExact(_this, animator);
       } catch (Throwable t) {
          throw Linkage.pass(t);
       }
    }
    private static MethodType onAnimationUpdateType() {
       Class<?>[] values = new Class<?>[] {LockPatternView$7.class, ValueAnimator.class};
       return MethodType.methodType(Void.TYPE, values);
    }
    private static MethodHandle onAnimationUpdateHandle() {
       Linkage linked = Linkage.cells.get(4);
       if (linked==null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = onAnimationUpdateImplType();
             MethodHandle handle = lookup.findSpecial(LockPatternView$7.class, "$$robo$$com_android_internal_widget_LockPatternView_7$onAnimationUpdate", type, LockPatternView$7.class);
             linked = Linkage.keep(4, handle, null);
          } catch (ReflectiveOperationException error) {
             linked = Linkage.keep(4, null, Linkage.failure(error));
          } catch (LinkageError error) {
             linked = Linkage.keep(4, null, error);
          }
       }
       return (MethodHandle) linked.get();
    }
    private static MethodType onAnimationUpdateImplType() {
       Class<?>[] values = new Class<?>[] {ValueAnimator.class};
       return MethodType.methodType(Void.TYPE, values);
    }
    /**
     * The site comes from bootstrapInit (slot 6) with the name "initializing" and the type
     * (LockPatternView$7)Object; unlike the other sites, no body handle or int is passed.
     */
    private static Object initializeData(LockPatternView$7 _this) {
       Linkage linked = Linkage.cells.get(5);
       if (linked==null) {
          try {
             MethodHandle bootstrap = initHandle();
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = initType();
             Object site = Linkage.site(bootstrap, lookup, "initializing", type);
             linked = Linkage.keep(5, site, null);
          } catch (LinkageError error) {
             linked = Linkage.keep(5, null, error);
          }
       }
       try {
          MethodHandle site = ((CallSite)linked.get()).getTarget();
          // The cast to Object makes the symbolic return type of invokeExact match the Object
          // return of the site.
          Object value = (Object) site.invokeExact(_this);
          return value;
       } catch (Throwable t) {
          throw Linkage.pass(t);
       }
    }
    private static MethodHandle initHandle() {
       Linkage linked = Linkage.cells.get(6);
       if (linked==null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = initBootstrapType();
             MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", type);
             linked = Linkage.keep(6, handle, null);
          } catch (ReflectiveOperationException error) {
             linked = Linkage.keep(6, null, Linkage.failure(error));
          } catch (LinkageError error) {
             linked = Linkage.keep(6, null, error);
          }
       }
       return (MethodHandle) linked.get();
    }
    private static MethodType initBootstrapType() {
       Class<?>[] values = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
       return MethodType.methodType(CallSite.class, values);
    }
    private static MethodType initType() {
       Class<?>[] values = new Class<?>[] {LockPatternView$7.class};
       return MethodType.methodType(Object.class, values);
    }
    // Holds, per slot, the linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
       /**
        * There are seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle,
        * 3 update site, 4 update body handle, 5 init site and 6 init bootstrap handle. They are
        * static, so every instance shares them.
        */
       static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
       final Object value;
       final LinkageError error;
       Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
       }
       // The first result stored in a slot wins.
       static Linkage keep(int cell, Object value, LinkageError error) {
          // When two threads link at the same time, the losing thread's result is discarded and it
          // returns the winner's Linkage, so all callers end up using one site or error.
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
       }
       Object get() {
          // A slot that failed throws its stored error on every call; otherwise the site or handle
          // is returned.
          if (error!=null) {
             throw error;
          }
          return value;
       }
       /**
        * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose target
        * type differs, is rejected. An Error passes through unchanged, while any other throwable
        * is wrapped in BootstrapMethodError, a LinkageError that the callers' catch then stores.
        */
       static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
             Object made = bootstrap.invokeWithArguments(arguments);
             if (!(made instanceof CallSite)) {
                throw new ClassCastException();
             }
             if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
             }
             return made;
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }
       static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
             // The bootstrap must take at least two parameters, with a Lookup first; its result is
             // passed through an identity handle for the class in arguments[2], which adapts the
             // value to that type.
             if (bootstrap.type().parameterCount() < 2
                   || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
             }
             return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }
       static LinkageError failure(ReflectiveOperationException thrown) {
          // A cause that is already a LinkageError is returned as is. Otherwise the error type
          // follows the exception: IllegalAccessException gives IllegalAccessError,
          // NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
          // NoSuchFieldError, and anything else gives IncompatibleClassChangeError, each keeping
          // the message.
          if (thrown.getCause() instanceof LinkageError) {
             return (LinkageError) thrown.getCause();
          }
          LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
          if (thrown instanceof IllegalAccessException) {
             error = new IllegalAccessError(thrown.getMessage());
          }
          if (thrown instanceof NoSuchMethodException) {
             error = new NoSuchMethodError(thrown.getMessage());
          }
          if (thrown instanceof NoSuchFieldException) {
             error = new NoSuchFieldError(thrown.getMessage());
          }
          // The cause becomes the underlying cause when there is one, and otherwise the reflective
          // exception itself.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
       }
       // Rethrows any throwable without declaring it.
       static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          // The cast to T is erased at runtime, so the throwable is thrown as is; the
          // RuntimeException return type lets callers write throw pass(t).
          throw (T) thrown;
       }
    }
}
