/*
 * Animator listener that, when the animation it is attached to ends or is cancelled, sets the
 * owning layout's mCurrentActionBarTopAnimator to null and mAnimatingForFling to false. Each
 * public entry point (the one-argument constructor, onAnimationEnd and onAnimationCancel) forwards
 * to a static helper. On first use that helper builds a CallSite from
 * InvokeDynamicSupport.bootstrap, given a findSpecial handle to the matching private $$robo$$
 * body, and it always calls the site's target with invokeExact. Handles, call sites and any
 * linkage errors are cached in the nine slots of Linkage.cells, which all instances share.
 * Per-instance data from the bootstrapInit site is kept in __robo_data__.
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

public class ActionBarOverlayLayout$1 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Outer layout whose fields the end and cancel bodies write. Only the one-argument constructor
     * assigns it; the no-argument constructor does not.
     */
    ActionBarOverlayLayout actionBarOverlayLayout;
    /**
     * Per-instance value from the initialization call site, stored by $$robo$init and returned by
     * $$robo$getData. Being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Private constructor body, reached through the call site built in invokeConstructor. It is
     * empty because the real constructor assigns the outer reference before that site runs.
     */
    private void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_1$__constructor__(ActionBarOverlayLayout actionBarOverlayLayout) {
    }

    /**
     * The end handling itself: it drops the reference to the top animator and clears the fling
     * flag. It runs through the call site built in invokeAnimationEnd.
     */
    private final void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_1$onAnimationEnd(Animator animator) {
        this.actionBarOverlayLayout.mCurrentActionBarTopAnimator = null;
        this.actionBarOverlayLayout.mAnimatingForFling = false;
    }

    /**
     * Makes the same two writes as the end body, so a cancelled animation leaves the layout in the
     * same state as a finished one.
     */
    private final void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_1$onAnimationCancel(Animator animator) {
        this.actionBarOverlayLayout.mCurrentActionBarTopAnimator = null;
        this.actionBarOverlayLayout.mAnimatingForFling = false;
    }

    private void __constructor__(ActionBarOverlayLayout actionBarOverlayLayout) {
    	$$robo$$com_android_internal_widget_ActionBarOverlayLayout_1$__constructor__(actionBarOverlayLayout);
    }

    /**
     * Order matters here. The outer reference is set first, then __robo_data__ is ensured, and
     * only then is the constructor call site invoked, so the routed body runs with both already in
     * place.
     */
    ActionBarOverlayLayout$1(ActionBarOverlayLayout actionBarOverlayLayout) {
        this.actionBarOverlayLayout = actionBarOverlayLayout;
	    $$robo$init();
        invokeConstructor(this, actionBarOverlayLayout);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
    	// Goes through the call site cached in slot 3 rather than running the body directly.
    	invokeAnimationEnd(this, animator);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    	// Goes through the call site cached in slot 5.
    	invokeAnimationCancel(this, animator);
    }

    @Override
    protected void $$robo$init() {
        // The null check skips the init call site once a non-null value has been stored.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(ActionBarOverlayLayout$1 instance, ActionBarOverlayLayout actionBarOverlayLayout) {
        // Slot 0 holds the constructor call site. A null slot means it has not been linked yet.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap receives the lookup, the name, constructorType
                // (ActionBarOverlayLayout$1, ActionBarOverlayLayout)void, the private body handle
                // and 0. Linkage.site rejects a site whose target type differs from
                // constructorType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch(LinkageError error) {
                // Failures are cached as well, so every later construction rethrows the same error
                // instead of retrying the link.
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static types to equal the target type exactly, which is why
        // the arguments are typed as this class and the layout. Anything thrown is rethrown
        // unchanged through pass.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, actionBarOverlayLayout);
        } catch(Throwable thrown) {
            Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap that the constructor, end and
        // cancel sites share.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException exception) {
                // failure turns a reflective lookup failure into the matching LinkageError before
                // it is cached.
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // The shape is (Lookup, String, MethodType, MethodHandle, int)CallSite, which matches the
        // five arguments passed to Linkage.site after the bootstrap handle.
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
        parameters[0] = ActionBarOverlayLayout$1.class;
        parameters[1] = ActionBarOverlayLayout.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as special caller gives a handle to the private body
                // with no virtual dispatch. The receiver is prepended, so layoutVoidType
                // (ActionBarOverlayLayout)void becomes (ActionBarOverlayLayout$1,
                // ActionBarOverlayLayout)void, which equals constructorType as site requires.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$1.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_1$__constructor__", layoutVoidType(), ActionBarOverlayLayout$1.class), null);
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

    private static void invokeAnimationEnd(ActionBarOverlayLayout$1 instance, Animator animator) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Follows the constructor's pattern: animatorType is the site type and
                // animationEndHandle is the target.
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
        parameters[0] = ActionBarOverlayLayout$1.class;
        parameters[1] = Animator.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle animationEndHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // (Animator)void plus the prepended receiver gives (ActionBarOverlayLayout$1,
                // Animator)void, which equals animatorType, the type that site checks against.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$1.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_1$onAnimationEnd", animatorVoidType(), ActionBarOverlayLayout$1.class), null);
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

    private static void invokeAnimationCancel(ActionBarOverlayLayout$1 instance, Animator animator) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // The cancel site in slot 5 reuses animatorType and takes its target from slot 6.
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
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$1.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_1$onAnimationCancel", animatorVoidType(), ActionBarOverlayLayout$1.class), null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static Object initializeData(ActionBarOverlayLayout$1 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // The init site uses the three-argument bootstrapInit and passes no target handle,
                // so arguments[2] is initType (ActionBarOverlayLayout$1)Object.
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            // The static Object result and single argument must match initType for invokeExact to
            // succeed.
            return ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        } catch(Throwable thrown) {
            // pass always throws; its RuntimeException return type only lets this line compile as
            // a return.
            return Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Slot 8 caches bootstrapInit, looked up by initBootstrapType (Lookup, String,
                // MethodType)CallSite.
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
        parameters[0] = ActionBarOverlayLayout$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8: constructor site, bootstrap, constructor body handle, end
         * site, end handle, cancel site, cancel handle, init site and bootstrapInit. The array is
         * static, so every instance uses the same links.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(9);
        }

        /**
         * Each caller passes either a value with a null error or a null value with an error.
         */
        Linkage(Object value, LinkageError linkageError) {
            super();
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so under a race the first stored Linkage
            // wins. For example, if thread A stores its site in slot 3 first, thread B's store
            // fails and B reads back A's Linkage and uses it.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            // A cached error is thrown on every read, so a slot that failed to link stays failed.
            if(this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name, the type and any extra operands, passed
                // to the bootstrap by position.
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments[2] is the expected MethodType. Rejecting a mismatch here means the
                // caller's invokeExact cannot fail on the target type.
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch(Error error) {
                // Errors pass through unchanged. Other throwables are wrapped in
                // BootstrapMethodError, itself a LinkageError, which the callers catch and cache.
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A constant bootstrap must take at least two parameters with a Lookup first. Its
                // result is passed through identity on the class in arguments[2], which casts it
                // to that type.
                if((bootstrap.type().parameterCount() >= 2)) {
                    if((bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                        throw new BootstrapMethodError();
                    }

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
                // A cause that is already a LinkageError is returned as is.
                return (LinkageError)exception.getCause();
            }

            // This is the default mapping, and the checks below replace it for access, missing
            // method and missing field. For example, a NoSuchMethodException with message m
            // becomes NoSuchMethodError(m).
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

            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause((exception.getCause() == null ? exception : exception.getCause()));
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException where pass is called, so checked throwables from
            // invokeExact escape without a throws clause. The cast is unchecked and does nothing
            // at run time.
            throw (T) thrown;
        }
    }

    public ActionBarOverlayLayout$1() {
        // Only sets up __robo_data__; no constructor call site runs and actionBarOverlayLayout is
        // not assigned.
        $$robo$init();
    }
}
