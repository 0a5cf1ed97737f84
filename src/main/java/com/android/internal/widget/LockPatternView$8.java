/*
 * Animator listener that runs a stored Runnable when an animation ends; the other callbacks are
 * inherited unchanged from AnimatorListenerAdapter. The constructor and onAnimationEnd are not run
 * directly. Each one goes through a call site from InvokeDynamicSupport.bootstrap, whose target is
 * a handle to the private $$robo$$ method holding the real body. The nested Linkage class stores
 * those sites, the handles they are built from and any linking failure in seven static atomic
 * slots, and the first result stored in each slot is reused by all later calls. Construction also
 * fills __robo_data__ through InvokeDynamicSupport.bootstrapInit.
 */
package com.android.internal.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The two-argument constructor sets view and endRunnable; the no-argument constructor leaves both
 * null.
 */
public class  LockPatternView$8 extends AnimatorListenerAdapter implements ShadowedObject {
    LockPatternView view;
    Runnable endRunnable;
    /**
     * The body is empty: the real constructor assigns both fields before it invokes this through
     * the constructor call site.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_8$__constructor__(LockPatternView lockPatternView, Runnable r) {
    }
    private final void $$robo$$com_android_internal_widget_LockPatternView_8$onAnimationEnd(Animator animator) {
     // The runnable runs on the thread that delivers onAnimationEnd; if endRunnable is null, as
     // the no-argument constructor leaves it, this throws NullPointerException.
     endRunnable . run ( ) ;
    }
    private void __constructor__(LockPatternView view, Runnable runnable) {
        $$robo$$com_android_internal_widget_LockPatternView_8$__constructor__(view, runnable);
    }
    /**
     * The fields are assigned before $$robo$init and the call site, so both the per-instance data
     * and the fields exist before any dispatched target runs.
     */
    LockPatternView$8(LockPatternView view, Runnable runnable) {
        super();
        this.view = view;
        this.endRunnable = runnable;
        $$robo$init();
        invokeConstructor(this, view, runnable);
    }
    @Override
    public void onAnimationEnd(Animator animator) {
        // The call is routed through call site slot 3 rather than the private body, so the
        // bootstrap decides what actually runs.
        invokeOnAnimationEnd(this, animator);
    }
    public LockPatternView$8() {
        super();
        $$robo$init();
    }
    @Override
    protected void $$robo$init() {
       // Data is created only while the field is still null, so an instance never gets a second
       // data object.
       if(__robo_data__ == null) {
          __robo_data__ = initializeData(this);
       }
    }
    @Override
    public Object $$robo$getData() {
       return __robo_data__;
    }
    /**
     * Marked transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * The first call links slot 0 from the bootstrap handle (slot 1), the type (LockPatternView$8,
     * LockPatternView, Runnable)void, the body handle (slot 2) and the int 0. A LinkageError is
     * cached in the slot, so every later call rethrows it without linking again.
     */
    private static void invokeConstructor(LockPatternView$8 _this, LockPatternView view, Runnable runnable) {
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
          MethodHandle site = ((CallSite)linked.get()).getTarget();
          // invokeExact requires the target type to equal (LockPatternView$8, LockPatternView,
          // Runnable)void, which Linkage.site verified when the site was made.
          site.invokeExact(_this, view, runnable);
       } catch (Throwable t) {
          throw Linkage.pass(t);
       }
    }
    /**
     * The static bootstrap method is looked up once and stored in slot 1, together with any
     * reflective failure converted to a LinkageError.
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
       // This order must match the arguments Linkage.site receives: lookup, name, type, body
       // handle, int.
       Class<?>[] values = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
       return MethodType.methodType(CallSite.class, values);
    }
    private static MethodType constructorType() {
       // The receiver comes first here; constructorImplType omits it because findSpecial prepends
       // the receiver.
       Class<?>[] values = new Class<?>[] {LockPatternView$8.class, LockPatternView.class, Runnable.class};
       return MethodType.methodType(Void.TYPE, values);
    }
    private static MethodHandle constructorHandle() {
       Linkage linked = Linkage.cells.get(2);
       if (linked==null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = constructorImplType();
             // findSpecial binds the private body without virtual dispatch and adds the receiver
             // as the first parameter of the handle.
             MethodHandle handle = lookup.findSpecial(LockPatternView$8.class, "$$robo$$com_android_internal_widget_LockPatternView_8$__constructor__", type, LockPatternView$8.class);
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
       Class<?>[] values = new Class<?>[] {LockPatternView.class, Runnable.class};
       return MethodType.methodType(Void.TYPE, values);
    }
    /**
     * This mirrors invokeConstructor, with slot 3 for the site and slot 4 for the body handle, and
     * the type (LockPatternView$8, Animator)void.
     */
    private static void invokeOnAnimationEnd(LockPatternView$8 _this, Animator animator) {
       Linkage linked = Linkage.cells.get(3);
       if (linked==null) {
          try {
             MethodHandle bootstrap = bootstrapHandle();
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = onAnimationEndType();
             MethodHandle addr = onAnimationEndHandle();
             Object site = Linkage.site(bootstrap, lookup, "onAnimationEnd", type, addr, 0);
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
    private static MethodType onAnimationEndType() {
       Class<?>[] values = new Class<?>[] {LockPatternView$8.class, Animator.class};
       return MethodType.methodType(Void.TYPE, values);
    }
    private static MethodHandle onAnimationEndHandle() {
       Linkage linked = Linkage.cells.get(4);
       if (linked==null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodType type = onAnimationEndImplType();
             MethodHandle handle = lookup.findSpecial(LockPatternView$8.class, "$$robo$$com_android_internal_widget_LockPatternView_8$onAnimationEnd", type, LockPatternView$8.class);
             linked = Linkage.keep(4, handle, null);
          } catch (ReflectiveOperationException error) {
             linked = Linkage.keep(4, null, Linkage.failure(error));
          } catch (LinkageError error) {
             linked = Linkage.keep(4, null, error);
          }
       }
       return (MethodHandle) linked.get();
    }
    private static MethodType onAnimationEndImplType() {
       Class<?>[] values = new Class<?>[] {Animator.class};
       return MethodType.methodType(Void.TYPE, values);
    }
    /**
     * The site is made from bootstrapInit (slot 6) with the name "initializing" and the type
     * (LockPatternView$8)Object; no body handle or int is passed.
     */
    private static Object initializeData(LockPatternView$8 _this) {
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
          // Casting to Object keeps the symbolic type of invokeExact equal to the site's Object
          // return type.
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
       Class<?>[] values = new Class<?>[] {LockPatternView$8.class};
       return MethodType.methodType(Object.class, values);
    }
    // Holds, per slot, the linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
       /**
        * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 end site, 4 end
        * body, 5 init site and 6 init bootstrap handle, all shared by every instance.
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
          // When linking races, compareAndSet keeps only the first Linkage, and each racer returns
          // that stored one.
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
       }
       Object get() {
          // A failed slot rethrows the same stored error each time it is read.
          if (error!=null) {
             throw error;
          }
          return value;
       }
       /**
        * arguments[2] holds the expected MethodType; a result that is not a CallSite, or a target
        * of another type, is rejected. Errors propagate as they are, and other throwables become
        * BootstrapMethodError, which callers then cache as a LinkageError.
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
             // The bootstrap is rejected unless it has at least two parameters with a Lookup
             // first; its result is adapted to the class in arguments[2] by an identity handle.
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
          // An existing LinkageError cause is reused. Otherwise the error is IllegalAccessError,
          // NoSuchMethodError or NoSuchFieldError for the matching reflective exception, or
          // IncompatibleClassChangeError for any other one, keeping the original message.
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
          // The error's cause is the reflective exception's own cause, or the exception itself
          // when it has none.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
       }
       // Rethrows any throwable without declaring it.
       static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          // Because T is erased, this throws the throwable unchanged, while the declared return
          // type allows callers to write throw pass(t).
          throw (T) thrown;
       }
    }
}
