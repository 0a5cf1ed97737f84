/*
 * An Animation that resizes the popup's content container vertically from startHeight to
 * targetHeight. When morphUpwards is set, it also shifts the container up so its bottom edge stays
 * put while it grows; otherwise the top stays fixed and only the height changes. The constructor
 * body and applyTransformation run through call sites that static *Site helpers link on first use
 * from InvokeDynamicSupport bootstrap methods. Each site and handle is cached in the static cells
 * array, and each private body is reached through a findSpecial handle. $$robo$init obtains
 * __robo_data__ from a separate init call site once per instance.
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

public class FloatingToolbar$FloatingToolbarPopup$9 extends Animation implements ShadowedObject {

    /**
     * Seven write-once slots shared by all instances: 0 constructor site, 1 bootstrap handle, 2
     * constructor body handle, 3 applyTransformation site, 4 applyTransformation body handle, 5
     * init site, 6 init bootstrap handle.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Filled by initSite the first time $$robo$init runs on an instance that has no value yet.
     */
    public transient Object __robo_data__;

    FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup;

    /**
     * When false, applyTransformation never calls setY, so the container keeps its y and grows or
     * shrinks downward.
     */
    boolean morphUpwards;

    /**
     * The container's y at the start. Together with startHeight it fixes the bottom edge at startY
     * + startHeight.
     */
    float startY;

    int startHeight;

    int targetHeight;

    /**
     * Runs only the init step; the popup stays null and all numbers stay zero, so a frame on such
     * an instance would fail on the null popup.
     */
    public FloatingToolbar$FloatingToolbarPopup$9() {
        this.$$robo$init();
    }

    FloatingToolbar$FloatingToolbarPopup$9(
            FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup,
            int targetHeight,
            int startHeight,
            boolean morphUpwards,
            float startY) {
        // Assigned ahead of $$robo$init and constructorSite so that whatever those sites link can
        // already read the values.
        this.floatingToolbarPopup = floatingToolbarPopup;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
        this.morphUpwards = morphUpwards;
        this.startY = startY;
        this.$$robo$init();
        // The first call links cell 0 to the empty private constructor body, with this instance as
        // the leading argument.
        constructorSite(this, floatingToolbarPopup,
                targetHeight,
                startHeight,
                morphUpwards,
                startY);
    }

    /**
     * Empty; it gives the constructor call site a target whose parameters match the constructor's.
     */
    private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_9$__constructor__(FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup, int targetHeight, int startHeight, boolean morphUpwards, float startY) { ; }
    /**
     * Example: startY 400, startHeight 100, current height 160 gives y = 400 - (160 - 100) = 340,
     * so the bottom stays at 340 + 160 = 500. Height uses truncation toward zero, e.g. start 100,
     * target 250, time 0.3 gives (int)45.0=45, height 145. getHeight() reflects the last layout,
     * not the lp.height just set.
     */
    private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_9$applyTransformation(float interpolatedTime, Transformation t) { ViewGroup.LayoutParams lp = this.floatingToolbarPopup.mContentContainer.getLayoutParams(); int deltaHeight = (int) (interpolatedTime * (float) (this.targetHeight - this.startHeight)); lp.height = this.startHeight + deltaHeight; this.floatingToolbarPopup.mContentContainer.setLayoutParams(lp); if (this.morphUpwards) { float y = this.startY - (float) (this.floatingToolbarPopup.mContentContainer.getHeight() - this.startHeight); this.floatingToolbarPopup.mContentContainer.setY(y); } }
    /**
     * Delegates to the prefixed body without changing anything.
     */
    private void __constructor__(FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup, int targetHeight, int startHeight, boolean morphUpwards, float startY) { $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_9$__constructor__(floatingToolbarPopup,targetHeight,startHeight,morphUpwards,startY); }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) { applyTransformationSite(this, interpolatedTime,t); }
    @Override
    protected void $$robo$init() { if (this.__robo_data__ == null) { this.__robo_data__ = initSite(this); } }
    @Override
    public Object $$robo$getData() { return this.__robo_data__; }

    /**
     * Links cell 0 on first use; concurrent linkers converge on whichever entry Linkage.keep
     * stored first. A cached LinkageError is rethrown on every later construction, and the boolean
     * parameter must match constructorType exactly for invokeExact to accept the call.
     */
    private static void constructorSite(FloatingToolbar$FloatingToolbarPopup$9 receiver, FloatingToolbar.FloatingToolbarPopup floatingToolbarPopup, int targetHeight, int startHeight, boolean morphUpwards, float startY) {
        Linkage linkage = cells.get(0);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(0, null, error);
          }
        }
        try {
          ((CallSite) linkage.get()).getTarget().invokeExact(receiver,  floatingToolbarPopup, targetHeight, startHeight, morphUpwards, startY);
        } catch (Throwable throwable) {
          // Lets the target's throwable propagate as is, checked exceptions included.
          throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap method once. A lookup failure is
     * converted to a LinkageError and cached in cell 1, so it repeats on every call.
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
     * Its five parameters correspond to what Linkage.site receives: lookup, name, type, body
     * handle and the trailing 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] argumentTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, argumentTypes);
    }

    /**
     * The receiver comes first, then the constructor's own parameters; Linkage.site rejects a
     * linked target whose type differs from this.
     */
    private static MethodType constructorType() {
        Class<?>[] argumentTypes = { FloatingToolbar$FloatingToolbarPopup$9.class, FloatingToolbar.FloatingToolbarPopup.class, int.class, int.class, boolean.class, float.class };
        return MethodType.methodType(void.class, argumentTypes);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = cells.get(2);
        if (linkage == null) {
          try {
            // findSpecial, with this class as its own special caller, reaches the private body
            // directly. The receiver is prepended to the handle's type, which then equals
            // constructorType.
            linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$9.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_9$__constructor__", constructorImplType(), FloatingToolbar$FloatingToolbarPopup$9.class), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
            linkage = Linkage.keep(2, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The body's own parameters only; the receiver is added by findSpecial.
     */
    private static MethodType constructorImplType() {
        Class<?>[] argumentTypes = { FloatingToolbar.FloatingToolbarPopup.class, int.class, int.class, boolean.class, float.class };
        return MethodType.methodType(void.class, argumentTypes);
    }

    /**
     * Uses cells 3 and 4 just as constructorSite uses 0 and 2. An error cached here fails every
     * later frame.
     */
    private static void applyTransformationSite(FloatingToolbar$FloatingToolbarPopup$9 receiver, float interpolatedTime, Transformation t) {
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
     * The call site's type: receiver, interpolated time, Transformation.
     */
    private static MethodType applyTransformationType() {
        Class<?>[] argumentTypes = { FloatingToolbar$FloatingToolbarPopup$9.class, float.class, Transformation.class };
        return MethodType.methodType(void.class, argumentTypes);
    }

    /**
     * The handle to the private applyTransformation body that the bootstrap wraps into the cell-3
     * site.
     */
    private static MethodHandle applyTransformationHandle() {
        Linkage linkage = cells.get(4);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$9.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_9$applyTransformation", applyTransformationImplType(), FloatingToolbar$FloatingToolbarPopup$9.class), null);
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
     * The init bootstrap receives only lookup, name and type, so no body handle is involved.
     */
    private static Object initSite(FloatingToolbar$FloatingToolbarPopup$9 receiver) {
        Linkage linkage = cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
          }
        }
        try {
          // Casting the result to Object keeps the call's return type equal to initType, as
          // invokeExact requires.
          return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches InvokeDynamicSupport.bootstrapInit in cell 6, with failures stored and rethrown like
     * the other handles.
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
     * A single receiver parameter and an Object result, which becomes __robo_data__.
     */
    private static MethodType initType() {
        Class<?>[] argumentTypes = { FloatingToolbar$FloatingToolbarPopup$9.class };
        return MethodType.methodType(Object.class, argumentTypes);
    }

    // Holds a linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Every keep call in this class fills exactly one of value and error.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {this.value = value;this.error = error;}
        /**
         * Installs the new entry only if the slot is empty and then returns the stored one. The
         * first result always wins, and an error stays cached for good.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * Every call on a failed entry throws that one stored error instance.
         */
        Object get() {
            if (error != null) {throw error;}
            return value;
        }
        /**
         * The bootstrap must return a CallSite whose target type equals args[2]. Both checks throw
         * RuntimeExceptions inside the try, so the caller receives them wrapped in
         * BootstrapMethodError; Errors thrown by the bootstrap itself pass through unchanged.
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
         * The bootstrap must take at least two parameters and start with Lookup. Its result is
         * then adapted by an identity handle of class args[2], for example unboxed when that class
         * is primitive.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));}
            catch (Error error) {throw error;}
            catch (Throwable throwable) {throw new BootstrapMethodError(throwable);}
        }
        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it builds
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching exception
         * type, and IncompatibleClassChangeError for any other type.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {e = new IllegalAccessError(reflectiveOperationException.getMessage());}
            if (reflectiveOperationException instanceof NoSuchMethodException) {e = new NoSuchMethodError(reflectiveOperationException.getMessage());}
            if (reflectiveOperationException instanceof NoSuchFieldException) {e = new NoSuchFieldError(reflectiveOperationException.getMessage());}
            // The new error's cause is the original cause, or the exception itself when there is
            // none. For example, an IllegalAccessException with no cause becomes an
            // IllegalAccessError caused by that exception.
            e.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return e;
        }
        /**
         * An unchecked cast lets any Throwable leave callers that declare nothing. It always
         * throws, and its return type exists only so callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
