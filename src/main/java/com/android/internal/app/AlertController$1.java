/*
 * Handles clicks on an alert's three buttons. A click sends a copy of the stored message for the
 * matching button, then sends a dismiss message to the controller's handler. The public
 * constructor and onClick do not run their bodies directly. Each goes through a call site built by
 * the InvokeDynamicSupport bootstrap method, which is given a handle to the private $$robo$$ body.
 * Call sites, handles and any linking error share the static Linkage.cells array, slots 0 to 6, so
 * each slot is filled at most once and a failed link is rethrown on later use. The instance data
 * in __robo_data__ is set by $$robo$init before the constructor call site runs.
 */
package com.android.internal.app;

import android.os.Message;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AlertController$1 implements View.OnClickListener, ShadowedObject {
    /**
     * Per-instance data returned by the init call site and read back through $$robo$getData. It is
     * transient, so default Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Controller whose buttons, messages, handler and dialog interface the click body reads. The
     * one-argument constructor sets it before any call site runs.
     */
    AlertController alertController;

    /**
     * Target of the __constructor__ call site. The controller reference is already stored by the
     * real constructor before linking, so the body has no work left.
     */
    private void $$robo$$com_android_internal_app_AlertController_1$__constructor__(AlertController controllerRef) {
    }

    /**
     * Matches the clicked view against each button by reference and copies that button's message
     * with Message.obtain, which keeps the stored template intact for later clicks. A matching
     * button with a null message, or a view that matches no button, leaves m null. For example, a
     * click on the neutral button with no neutral message sends no button message. The dismiss
     * message is sent in every case, after any button message.
     */
    private final void $$robo$$com_android_internal_app_AlertController_1$onClick(View view) {
        Message m;
        if (view == this.alertController.mButtonPositive && this.alertController.mButtonPositiveMessage != null) {
            m = Message.obtain(this.alertController.mButtonPositiveMessage);
        } else if (view == this.alertController.mButtonNegative && this.alertController.mButtonNegativeMessage != null) {
            m = Message.obtain(this.alertController.mButtonNegativeMessage);
        } else if (view != this.alertController.mButtonNeutral || this.alertController.mButtonNeutralMessage == null) {
            m = null;
        } else {
            m = Message.obtain(this.alertController.mButtonNeutralMessage);
        }
        // Guards sendToTarget, because m is null whenever no button with a message matched.
        if (m != null) {
            m.sendToTarget();
        }
        // The dialog interface travels as the message object.
        this.alertController.mHandler.obtainMessage(AlertController.ButtonHandler.MSG_DISMISS_DIALOG, this.alertController.mDialogInterface).sendToTarget();
    }

    private void __constructor__(AlertController alertController) {
        $$robo$$com_android_internal_app_AlertController_1$__constructor__(alertController);
    }

    /**
     * Order matters: the field is set first so the body can see it, then the instance data is
     * created, then the constructor call site runs. Its target takes the instance and the
     * controller, matching constructorType.
     */
    AlertController$1(AlertController alertController) {
        this.alertController = alertController;
        this.$$robo$init();
        linkConstructor(this, alertController);
    }

    /**
     * Every click goes to the call site in slot 3, whose target is chosen by the bootstrap method
     * from the handle to the private onClick body.
     */
    public void onClick(View view) {
        {
            linkOnClick(this, view);
        }
    }

    /**
     * The no-argument constructor leaves alertController null and only creates instance data. No
     * constructor call site runs.
     */
    public AlertController$1() {
        this.$$robo$init();
    }

    /**
     * The null check makes repeated calls keep the first value from the init call site.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Reads slot 0 and, if it is empty, builds the call site. The bootstrap gets the lookup, the
     * name, the expected type (AlertController$1, AlertController)void, the body handle and 0. A
     * LinkageError raised while linking is stored in the slot, so later calls rethrow it instead
     * of linking again. invokeExact needs the exact declared argument types and a void result.
     */
    private static void linkConstructor(AlertController$1 instance, AlertController alertController) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, alertController);
        } catch (Throwable t) {
            // pass always throws the Throwable unchanged, checked or not, so this outer throw
            // never runs. It only ends the catch block without a return path.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the static InvokeDynamicSupport.bootstrap handle used by both the constructor
     * and the onClick call sites. Reflective failures become LinkageErrors through
     * Linkage.failure, so every failure is cached the same way.
     */
    private static MethodHandle bootstrapHandle() {

        Linkage linked = Linkage.cells.get(1);


        if (linked == null) {
            try {
                linked = Linkage
                        .keep(1,
                                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                                        bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }

        }
        // get throws the cached error when the lookup failed, so callers never receive a null
        // handle.
        return (MethodHandle) linked.get();

    }

    private static MethodType bootstrapType() {

        // Bootstrap signature: lookup, name and type, then the two extra arguments Linkage.site
        // passes, the body MethodHandle and an int.
        Class<?>[] paramTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        MethodType type = MethodType.methodType(CallSite.class, paramTypes);
        return type;

    }

    private static MethodType constructorType() {

        // The call-site type starts with the receiver, while constructorTargetType leaves it out.
        // findSpecial adds the receiver to the handle, so both come out as (AlertController$1,
        // AlertController)void.
        Class<?>[] paramTypes = new Class<?>[]{AlertController$1.class, AlertController.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;

    }

    /**
     * Slot 2 holds a findSpecial handle to the private constructor body. It is tied to this exact
     * class, so no overriding method can be selected.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);


        if (linked == null) {
            try {
                linked = Linkage

                        .keep(2,
                                MethodHandles.lookup()
                                        .findSpecial(AlertController$1.class,
                                                "$$robo$$com_android_internal_app_AlertController_1$__constructor__",
                                                constructorTargetType(), AlertController$1.class),
                                null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage

                        .keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage

                        .keep(2, null, e);
            }

        }
        return (MethodHandle) linked.get();

    }

    private static MethodType constructorTargetType() {

        Class<?>[] paramTypes = new Class<?>[]{AlertController.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;

    }

    /**
     * Same linking steps as linkConstructor, but for slot 3 and the name onClick. The first click
     * builds the site. Later clicks reuse it, including clicks on other instances, since the cells
     * are static.
     */
    private static void linkOnClick(AlertController$1 instance, View view) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, view);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onClickType() {

        Class<?>[] paramTypes = new Class<?>[]{AlertController$1.class, View.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;

    }

    /**
     * Slot 4 holds a findSpecial handle to the private click body. With the receiver added it
     * becomes (AlertController$1, View)void, equal to onClickType as Linkage.site requires.
     */
    private static MethodHandle onClickHandle() {
        Linkage linked = Linkage.cells.get(4);


        if (linked == null) {
            try {
                linked = Linkage

                        .keep(4,
                                MethodHandles.lookup()
                                        .findSpecial(AlertController$1.class,
                                                "$$robo$$com_android_internal_app_AlertController_1$onClick",
                                                onClickTargetType(), AlertController$1.class),
                                null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage

                        .keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage

                        .keep(4, null, e);
            }

        }
        return (MethodHandle) linked.get();

    }

    private static MethodType onClickTargetType() {

        Class<?>[] paramTypes = new Class<?>[]{View.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;

    }

    /**
     * The init site in slot 5 uses bootstrapInit, which takes only the lookup, name and type, with
     * no body handle. Its target maps the instance to the Object stored in __robo_data__.
     */
    private static Object linkInit(AlertController$1 initTarget) {

        Object result;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            // Declaring result as Object keeps the exact invocation in line with initType's Object
            // return.
            result = ((CallSite) linked.get()).getTarget().invokeExact(initTarget);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;

    }

    /**
     * Slot 6 holds the bootstrapInit handle. Failures are cached the same way as in
     * bootstrapHandle.
     */
    private static MethodHandle initBootstrapHandle() {

        Linkage linked = Linkage.cells.get(6);


        if (linked == null) {
            try {
                linked = Linkage
                        .keep(6,
                                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }

        }
        return (MethodHandle) linked.get();

    }

    private static MethodType initBootstrapType() {

        Class<?>[] paramTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(CallSite.class, paramTypes);
        return type;

    }

    private static MethodType initType() {

        Class<?>[] paramTypes = new Class<?>[]{AlertController$1.class};
        Class<?> returnType = Object.class;
        MethodType type = MethodType.methodType(returnType, paramTypes);
        return type;

    }

    // Caches each lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot for each index 0 to 6 used above. A null entry means that index has not been
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored at an index. A result from a racing
         * thread is dropped, and every caller reads back the stored entry, so all threads share
         * one call site or one error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a cached linking failure on each use instead of linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap with the arguments as given. It then checks that the result is a
         * CallSite whose target type equals args[2]; for onClick, args[2] is (AlertController$1,
         * View)void. Errors pass through unchanged. Any other Throwable, including the
         * ClassCastException and WrongMethodTypeException thrown here, is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object site;

            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return site;
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first. It then runs the
         * bootstrap result through an identity handle for the class in args[2], which converts the
         * result to that type. Failures are mapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                MethodHandle identity = MethodHandles.identity((Class) args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause unchanged. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching Error, and any other
         * type becomes IncompatibleClassChangeError. The new error's cause is e's cause, or e
         * itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError linkageError;
                linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(e.getMessage());
                }

                linkageError.initCause(e.getCause() == null ? e : e.getCause());
                return linkageError;
            }
        }

        /**
         * The unchecked cast to the type variable lets a checked exception leave methods that
         * declare none. The declared RuntimeException return value is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
