/*
 * An Animation that resizes the popup's content container horizontally from startWidth to
 * targetWidth, keeping one edge fixed: the left edge at left in right-to-left layouts, the right
 * edge at right otherwise. The constructor body and applyTransformation do not run directly; each
 * goes through a static *Site helper. On first use, that helper links a CallSite from an
 * InvokeDynamicSupport bootstrap method and a findSpecial handle to the matching private body,
 * then caches it in the shared cells array. Every later call runs the cached site's target.
 * $$robo$init fills __robo_data__ once per instance through a third call site.
 */
package com.android.internal.widget;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FloatingToolbar$FloatingToolbarPopup$8 extends Animation implements ShadowedObject {

    /**
     * One slot per linkage, shared by all instances: 0 constructor site, 1 bootstrap handle, 2
     * constructor body handle, 3 applyTransformation site, 4 applyTransformation body handle, 5
     * init site, 6 init bootstrap handle. A slot is written once and then never replaced.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Per-instance value returned by the init call site; $$robo$init sets it only while it is
     * still null.
     */
    public transient Object __robo_data__;

    /**
     * X position given to the container on each frame when the popup is right-to-left.
     */
    float left;

    FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup;

    /**
     * Edge the container's right side is held at when the popup is not right-to-left; x is
     * computed as right minus the current width.
     */
    float right;

    /**
     * Width at interpolatedTime 0; targetWidth is reached at 1.
     */
    int startWidth;

    int targetWidth;

    /**
     * Leaves every animation field at its default (null popup, zero widths), so
     * applyTransformation on such an instance would dereference a null popup.
     */
    public FloatingToolbar$FloatingToolbarPopup$8() {
        this.$$robo$init();
    }

    FloatingToolbar$FloatingToolbarPopup$8(
            FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup,
            int targetWidth,
            int startWidth,
            float left,
            float right) {
        // Fields are assigned before the init and constructor sites run, so any target linked
        // there already sees the final values.
        this.floatingToolbarPopup = floatingToolbarPopup;
        this.targetWidth = targetWidth;
        this.startWidth = startWidth;
        this.left = left;
        this.right = right;
        this.$$robo$init();
        // Links on first use to the empty private constructor body, with the receiver passed as
        // the first argument.
        constructorSite(this, floatingToolbarPopup,
                targetWidth,
                startWidth,
                left,
                right);
    }

    /**
     * Does nothing; it exists so the constructor call site has a target with the constructor's
     * parameter list.
     */
    private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_8$__constructor__(FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup, int targetWidth, int startWidth, float left, float right) { ; }
    /**
     * Width grows linearly and truncates toward zero, e.g. start 100, target 300, time 0.5 gives
     * (int)(0.5*200)=100, width 200; start 300, target 100, time 0.33 gives (int)(-66.0)=-66,
     * width 234. In the non-RTL branch, getWidth() reports the width from the last layout, not the
     * lp.width just set, so the x position trails the new size by one layout pass.
     */
    private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_8$applyTransformation(float interpolatedTime, Transformation t) { ViewGroup.LayoutParams lp = this.floatingToolbarPopup.mContentContainer.getLayoutParams(); int deltaWidth = (int) (interpolatedTime * (float) (this.targetWidth - this.startWidth)); lp.width = this.startWidth + deltaWidth; this.floatingToolbarPopup.mContentContainer.setLayoutParams(lp); if (this.floatingToolbarPopup.isRTL()) { this.floatingToolbarPopup.mContentContainer.setX(this.left); } else { this.floatingToolbarPopup.mContentContainer.setX(this.right - (float) this.floatingToolbarPopup.mContentContainer.getWidth()); } }
    /**
     * Forwards unchanged to the prefixed body.
     */
    private void __constructor__(FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup, int targetWidth, int startWidth, float left, float right) { $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_8$__constructor__(floatingToolbarPopup,targetWidth,startWidth,left,right); }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) { applyTransformationSite(this, interpolatedTime,t); }
    @Override
    protected void $$robo$init() { if (this.__robo_data__ == null) { this.__robo_data__ = initSite(this); } }
    @Override
    public Object $$robo$getData() { return this.__robo_data__; }

    /**
     * If two threads link at once, Linkage.keep stores only the first result and both use it. A
     * LinkageError is stored too, so every later construction rethrows that same error.
     * invokeExact needs the argument types to match constructorType exactly.
     */
    private static void constructorSite(FloatingToolbar$FloatingToolbarPopup$8 receiver, FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup, int targetWidth, int startWidth, float left, float right) {
        Linkage linkage = cells.get(0);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(0, null, error);
          }
        }
        try {
          ((CallSite) linkage.get()).getTarget().invokeExact(receiver,  floatingToolbarPopup, targetWidth, startWidth, left, right);
        } catch (Throwable throwable) {
          // Rethrows whatever the target threw, checked or not, without wrapping it.
          throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once. Reflective failures become LinkageErrors
     * through Linkage.failure and are cached, so get() rethrows them on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = cells.get(1);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
            linkage = Linkage.keep(1, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The parameter order has to match the arguments Linkage.site passes: lookup, name, type, body
     * handle, int 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] argumentTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, argumentTypes);
    }

    /**
     * Starts with the receiver because the call site's target takes it explicitly. Linkage.site
     * checks the linked target against this exact type.
     */
    private static MethodType constructorType() {
        Class<?>[] argumentTypes = { FloatingToolbar$FloatingToolbarPopup$8.class, FloatingToolbar.FloatingToolbarPopup.class, int.class, int.class, float.class, float.class };
        return MethodType.methodType(void.class, argumentTypes);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = cells.get(2);
        if (linkage == null) {
          try {
            // findSpecial with this class as special caller binds the private body without virtual
            // dispatch. The handle's type gains the receiver as its first parameter, which makes
            // it equal to constructorType.
            linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$8.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_8$__constructor__", constructorImplType(), FloatingToolbar$FloatingToolbarPopup$8.class), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
            linkage = Linkage.keep(2, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Leaves out the receiver; findSpecial prepends it.
     */
    private static MethodType constructorImplType() {
        Class<?>[] argumentTypes = { FloatingToolbar.FloatingToolbarPopup.class, int.class, int.class, float.class, float.class };
        return MethodType.methodType(void.class, argumentTypes);
    }

    /**
     * Same pattern as constructorSite, using cells 3 and 4; a failed link makes every later frame
     * throw.
     */
    private static void applyTransformationSite(FloatingToolbar$FloatingToolbarPopup$8 receiver, float interpolatedTime, Transformation t) {
        Linkage linkage = cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "applyTransformation", applyTransformationType(), applyTransformationHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
          }
        }
        try {
          ((CallSite) linkage.get()).getTarget().invokeExact(receiver,  interpolatedTime, t);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    /**
     * Receiver first, then the same arguments as the Animation override.
     */
    private static MethodType applyTransformationType() {
        Class<?>[] argumentTypes = { FloatingToolbar$FloatingToolbarPopup$8.class, float.class, Transformation.class };
        return MethodType.methodType(void.class, argumentTypes);
    }

    /**
     * Cached in cell 4 and handed to the bootstrap as the body the applyTransformation site links
     * to.
     */
    private static MethodHandle applyTransformationHandle() {
        Linkage linkage = cells.get(4);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$8.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_8$applyTransformation", applyTransformationImplType(), FloatingToolbar$FloatingToolbarPopup$8.class), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
            linkage = Linkage.keep(4, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType applyTransformationImplType() {
        Class<?>[] argumentTypes = { float.class, Transformation.class };
        return MethodType.methodType(void.class, argumentTypes);
    }

    /**
     * Only lookup, name and type reach this bootstrap; there is no body handle and no int.
     */
    private static Object initSite(FloatingToolbar$FloatingToolbarPopup$8 receiver) {
        Linkage linkage = cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
          }
        }
        try {
          // The (Object) cast makes the call's symbolic return type Object, which invokeExact
          // needs to match initType.
          return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit once into cell 6, with the same error caching as
     * bootstrapHandle.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = cells.get(6);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
            linkage = Linkage.keep(6, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] argumentTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, argumentTypes);
    }

    /**
     * Takes only the receiver and returns the value stored in __robo_data__.
     */
    private static MethodType initType() {
        Class<?>[] argumentTypes = { FloatingToolbar$FloatingToolbarPopup$8.class };
        return MethodType.methodType(Object.class, argumentTypes);
    }

    // Holds a linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Callers set either value or error and leave the other null.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {this.value = value;this.error = error;}
        /**
         * compareAndSet installs the entry only into an empty slot, so a thread that loses a race
         * drops its own result and returns the winner's. This also means a stored error can never
         * be replaced by a later successful link.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * Throws the same cached error instance on every call.
         */
        Object get() {
            if (error != null) {throw error;}
            return value;
        }
        /**
         * args[2] is the requested MethodType. The ClassCastException and WrongMethodTypeException
         * thrown inside the try are not Errors, so the caller receives them wrapped in
         * BootstrapMethodError; Errors raised by the bootstrap itself pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {throw new ClassCastException();}
                if (!((CallSite) result).getTarget().type().equals(args[2])) {throw new WrongMethodTypeException();}
                return result;}
            catch (Error error) {throw error;}
            catch (Throwable throwable) {throw new BootstrapMethodError(throwable);}
        }
        /**
         * Rejects bootstraps with fewer than two parameters or a first parameter other than
         * Lookup. The bootstrap's result then goes through an identity handle of type args[2],
         * which casts or unboxes it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));}
            catch (Error error) {throw error;}
            catch (Throwable throwable) {throw new BootstrapMethodError(throwable);}
        }
        /**
         * Maps each reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is; otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {e = new IllegalAccessError(reflectiveOperationException.getMessage());}
            if (reflectiveOperationException instanceof NoSuchMethodException) {e = new NoSuchMethodError(reflectiveOperationException.getMessage());}
            if (reflectiveOperationException instanceof NoSuchFieldException) {e = new NoSuchFieldError(reflectiveOperationException.getMessage());}
            // Example: a NoSuchMethodException with no cause gives a NoSuchMethodError whose cause
            // is that exception itself.
            e.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return e;
        }
        /**
         * T is inferred as RuntimeException at the call sites, so checked throwables escape
         * without being declared. The method never returns; the return type only lets callers
         * write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
