/*
 * Listener for the bottom action bar animation: on end or cancel it clears the owning layout's
 * mCurrentActionBarBottomAnimator and sets mAnimatingForFling to false. The constructor and both
 * callbacks do no work themselves. Each hands off to a static helper, which the first time it runs
 * links a CallSite through InvokeDynamicSupport.bootstrap around a findSpecial handle to the
 * private $$robo$$ body, then invokes that target exactly. Linkage.cells has nine static slots
 * that hold each linked handle, site or error for reuse across instances. The bootstrapInit site
 * supplies the per-instance __robo_data__.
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

public class ActionBarOverlayLayout$2 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Layout written by the end and cancel bodies. The one-argument constructor assigns it before
     * any call site runs.
     */
    ActionBarOverlayLayout actionBarOverlayLayout;
    /**
     * Holds the init site's result for this instance, read by $$robo$getData. It is transient, so
     * serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Reached through slot 0's call site. It has no body, since the outer reference is already
     * stored by then.
     */
    private void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_2$__constructor__(ActionBarOverlayLayout actionBarOverlayLayout) {
    }

    /**
     * Releases the bottom animator reference and clears the fling flag once the animation ends.
     */
    private final void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_2$onAnimationEnd(Animator animator) {
        this.actionBarOverlayLayout.mCurrentActionBarBottomAnimator = null;
        this.actionBarOverlayLayout.mAnimatingForFling = false;
    }

    /**
     * Identical writes to the end body, so cancelling and finishing leave the same layout state.
     */
    private final void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_2$onAnimationCancel(Animator animator) {
        this.actionBarOverlayLayout.mCurrentActionBarBottomAnimator = null;
        this.actionBarOverlayLayout.mAnimatingForFling = false;
    }

    private void __constructor__(ActionBarOverlayLayout actionBarOverlayLayout) {
    	$$robo$$com_android_internal_widget_ActionBarOverlayLayout_2$__constructor__(actionBarOverlayLayout);
    }

    /**
     * The field is assigned before $$robo$init and the call site, so the routed body already sees
     * the layout and the per-instance data.
     */
    ActionBarOverlayLayout$2(ActionBarOverlayLayout actionBarOverlayLayout) {
        this.actionBarOverlayLayout = actionBarOverlayLayout;
	    $$robo$init();
        invokeConstructor(this, actionBarOverlayLayout);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
    	// Dispatches through the site cached in slot 3.
    	invokeAnimationEnd(this, animator);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    	// Dispatches through the site cached in slot 5.
    	invokeAnimationCancel(this, animator);
    }

    public ActionBarOverlayLayout$2() {
        // Sets up __robo_data__ only; the outer layout stays unassigned and no constructor site is
        // invoked.
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Once a non-null value is stored, later calls return without invoking the init site
        // again.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(ActionBarOverlayLayout$2 instance, ActionBarOverlayLayout actionBarOverlayLayout) {
        // A non-null slot 0 means the constructor site is already linked, or has failed and holds
        // the error.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linking needs the bootstrap handle from slot 1 and the body handle from slot 2.
                // Both are resolved here and may throw a LinkageError of their own, which the
                // catch below also caches.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // The exact argument types (this class, ActionBarOverlayLayout) must match the site type
        // for invokeExact. pass rethrows failures unwrapped.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, actionBarOverlayLayout);
        } catch(Throwable thrown) {
            Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is the bootstrap handle shared by the constructor, end and cancel sites.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException exception) {
                // Converted by failure into a LinkageError so that it can be cached and rethrown
                // by get.
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Five parameters: lookup, name, site type, target handle and the int operand 0 supplied
        // by each caller.
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[2];
        parameters[0] = ActionBarOverlayLayout$2.class;
        parameters[1] = ActionBarOverlayLayout.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // Because this class is the special caller, the private body is bound without
                // dispatch. The handle type (ActionBarOverlayLayout$2, ActionBarOverlayLayout)void
                // equals constructorType once the receiver is added to layoutVoidType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$2.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_2$__constructor__", layoutVoidType(), ActionBarOverlayLayout$2.class), null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType layoutVoidType() {
        Class[] parameters = new Class[1];
        parameters[0] = ActionBarOverlayLayout.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void invokeAnimationEnd(ActionBarOverlayLayout$2 instance, Animator animator) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Reuses the slot 1 bootstrap. animatorType is both the requested type and the
                // type site verifies.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animatorType(), animationEndHandle(), 0), null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, animator);
        } catch(Throwable thrown) {
            Linkage.pass(thrown);
        }
    }

    private static MethodType animatorType() {
        Class[] parameters = new Class[2];
        parameters[0] = ActionBarOverlayLayout$2.class;
        parameters[1] = Animator.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle animationEndHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // With the receiver prepended, animatorVoidType becomes (ActionBarOverlayLayout$2,
                // Animator)void, equal to animatorType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$2.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_2$onAnimationEnd", animatorVoidType(), ActionBarOverlayLayout$2.class), null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType animatorVoidType() {
        Class[] parameters = new Class[1];
        parameters[0] = Animator.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void invokeAnimationCancel(ActionBarOverlayLayout$2 instance, Animator animator) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // The cancel site follows the end site but takes its target from slot 6.
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", animatorType(), animationCancelHandle(), 0), null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, animator);
        } catch(Throwable thrown) {
            Linkage.pass(thrown);
        }
    }

    private static MethodHandle animationCancelHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Binds the private cancel body. Its resulting type also equals animatorType.
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$2.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_2$onAnimationCancel", animatorVoidType(), ActionBarOverlayLayout$2.class), null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static Object initializeData(ActionBarOverlayLayout$2 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // bootstrapInit takes only lookup, name and type, so no target handle or int
                // operand follows initType.
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            // The result is read as Object to match initType (ActionBarOverlayLayout$2)Object
            // exactly.
            return ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        } catch(Throwable thrown) {
            // The return only satisfies the compiler; pass throws before returning.
            return Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Slot 8 caches bootstrapInit, resolved with initBootstrapType.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(8, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[1];
        parameters[0] = ActionBarOverlayLayout$2.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 end site, 4 end handle,
         * 5 cancel site, 6 cancel handle, 7 init site, 8 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(9);
        }

        Linkage(Object value, LinkageError linkageError) {
            super();
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. A thread that loses the race reads back the winner's Linkage,
            // so all threads use the same site.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            // A slot holding an error rethrows it on each call and never retries.
            if(this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // Position 2 carries the expected MethodType. A target of any other type is
                // refused with WrongMethodTypeException, which the catch below wraps.
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                // Non-Error throwables become BootstrapMethodError, a LinkageError that callers
                // store in their slot.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if((bootstrap.type().parameterCount() >= 2)) {
                    if((bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                        throw new BootstrapMethodError();
                    }

                    // The bootstrap's result is passed through identity for the class in
                    // arguments[2], so it must be assignable to that class.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }

                throw new BootstrapMethodError();
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if((exception.getCause() instanceof LinkageError)) {
                // If the reflective exception already wraps a LinkageError, that error is used
                // directly.
                return (LinkageError)exception.getCause();
            }

            // Starts from IncompatibleClassChangeError. For instance, an IllegalAccessException
            // with message m ends as IllegalAccessError(m).
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if((exception instanceof IllegalAccessException)) {
                error = new IllegalAccessError(exception.getMessage());
            }

            if((exception instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(exception.getMessage());
            }

            if((exception instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            // The most specific cause available is kept for diagnosis.
            error.initCause((exception.getCause() == null ? exception : exception.getCause()));
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets checked exceptions leave callers that declare none.
            throw (T) thrown;
        }
    }
}
