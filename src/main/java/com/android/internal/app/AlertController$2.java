/*
 * Adapts an alert's layout to round screens. When insets arrive, the same pixel padding from a
 * dimension resource is applied to all four sides of the stored parent view, and the insets are
 * returned with their system window part consumed. The public constructor and onApplyWindowInsets
 * do not run their bodies directly. Each goes through a call site built by the
 * InvokeDynamicSupport bootstrap method, which is given a handle to the private $$robo$$ body.
 * Call sites, handles and linking errors share the static Linkage.cells slots 0 to 6, each filled
 * at most once, and __robo_data__ is set before the constructor call site runs.
 */
package com.android.internal.app;

import android.view.View;
import android.view.WindowInsets;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AlertController$2 implements View.OnApplyWindowInsetsListener, ShadowedObject {
    /**
     * Per-instance data from the init call site, returned by $$robo$getData. It is transient, so
     * default Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Controller whose context supplies the resources that hold the round padding dimension.
     */
    AlertController alertController;
    /**
     * View whose padding the body changes, which is not necessarily the view passed with the
     * insets.
     */
    View parent;

    /**
     * Target of the __constructor__ call site. Both references are already stored by the real
     * constructor before linking, so the body has no work left.
     */
    private void $$robo$$com_android_internal_app_AlertController_2$__constructor__(AlertController alertController, View view) {
    }

    /**
     * Only round insets change padding, and the change goes on parent, not on the view argument.
     * On a non-round screen the padding is left as it was. Either way, the returned insets have
     * their system window part consumed.
     */
    private final WindowInsets $$robo$$com_android_internal_app_AlertController_2$onApplyWindowInsets(View view, WindowInsets windowInsets) {
        if (windowInsets.isRound()) {
            // getDimensionPixelOffset truncates the dimension to whole pixels, so a value of
            // 10.7px gives an offset of 10.
            int roundOffset = this.alertController.mContext.getResources().getDimensionPixelOffset(com.android.internal.R.dimen.alert_dialog_round_padding);
            this.parent.setPadding(roundOffset, roundOffset, roundOffset, roundOffset);
        }
        return windowInsets.consumeSystemWindowInsets();
    }

    private void __constructor__(AlertController alertController, View view) {
        $$robo$$com_android_internal_app_AlertController_2$__constructor__(alertController, view);
    }

    /**
     * Stores the controller and parent before the instance data and the constructor call site, so
     * the body can use them. The argument order matches constructorType: instance, controller,
     * view.
     */
    AlertController$2(AlertController alertController, View view) {
        this.alertController = alertController;
        this.parent = view;
        this.$$robo$init();
        linkConstructor(this, alertController, view);
    }

    /**
     * Returns the insets produced by the target of the slot 3 call site.
     */
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        return linkOnApplyWindowInsets(this, view, windowInsets);
    }

    /**
     * The no-argument constructor leaves both references null and only creates instance data. No
     * constructor call site runs.
     */
    public AlertController$2() {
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
     * name, the type (AlertController$2, AlertController, View)void, the body handle and 0. A
     * LinkageError is cached in the slot and rethrown on every later call, with no new attempt to
     * link. invokeExact needs these exact declared types.
     */
    private static void linkConstructor(AlertController$2 instance, AlertController alertController, View view) {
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
            ((CallSite) linked.get()).getTarget().invokeExact(instance, alertController, view);
        } catch (Throwable t) {
            // pass always throws the Throwable unchanged, so this outer throw never executes. It
            // only ends the catch block without a return path.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the InvokeDynamicSupport.bootstrap handle shared by the constructor and insets
     * call sites. Linkage.failure turns reflective lookup failures into LinkageErrors before they
     * are cached.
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
        // Throws the cached error if the lookup failed, so no null handle reaches Linkage.site.
        return (MethodHandle) linked.get();

    }

    private static MethodType bootstrapType() {

        // Bootstrap signature: lookup, name and type, then the body MethodHandle and the int that
        // Linkage.site passes after them.
        Class<?>[] paramTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        MethodType type = MethodType.methodType(CallSite.class, paramTypes);
        return type;

    }

    private static MethodType constructorType() {

        // Includes the receiver as the first parameter. findSpecial adds the same receiver to the
        // two-parameter constructorTargetType, so the types agree.
        Class<?>[] paramTypes = new Class<?>[]{AlertController$2.class, AlertController.class, View.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;

    }

    /**
     * Slot 2 holds a findSpecial handle to the private constructor body, tied to this exact class
     * so no override is chosen.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);


        if (linked == null) {
            try {
                linked = Linkage

                        .keep(2,
                                MethodHandles.lookup()
                                        .findSpecial(AlertController$2.class,
                                                "$$robo$$com_android_internal_app_AlertController_2$__constructor__",
                                                constructorTargetType(), AlertController$2.class),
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

        Class<?>[] paramTypes = new Class<?>[]{AlertController.class, View.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;

    }

    /**
     * Links slot 3 on first use with the name onApplyWindowInsets and the type (AlertController$2,
     * View, WindowInsets)WindowInsets. The site is then reused for every later call on any
     * instance, since the slots are static.
     */
    private static WindowInsets linkOnApplyWindowInsets(AlertController$2 instance, View view, WindowInsets windowInsets) {
        Object result;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onApplyWindowInsets", onApplyWindowInsetsType(), onApplyWindowInsetsHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            // The WindowInsets cast on the invokeExact result fixes the expected return type to
            // WindowInsets, so the exact call matches onApplyWindowInsetsType.
            result = (WindowInsets) ((CallSite) linked.get()).getTarget().invokeExact(instance, view, windowInsets);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return (WindowInsets) result;

    }

    private static MethodType onApplyWindowInsetsType() {

        Class<?>[] paramTypes = new Class<?>[]{AlertController$2.class, View.class, WindowInsets.class};
        Class<?> returnType = WindowInsets.class;
        MethodType type = MethodType.methodType(returnType, paramTypes);
        return type;

    }

    /**
     * Slot 4 holds the handle to the private insets body. With the receiver added it has the same
     * type as onApplyWindowInsetsType, as the check in Linkage.site requires.
     */
    private static MethodHandle onApplyWindowInsetsHandle() {
        Linkage linked = Linkage.cells.get(4);


        if (linked == null) {
            try {
                linked = Linkage

                        .keep(4,
                                MethodHandles.lookup()
                                        .findSpecial(AlertController$2.class,
                                                "$$robo$$com_android_internal_app_AlertController_2$onApplyWindowInsets",
                                                onApplyWindowInsetsTargetType(), AlertController$2.class),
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

    private static MethodType onApplyWindowInsetsTargetType() {

        Class<?>[] paramTypes = new Class<?>[]{View.class, WindowInsets.class};
        Class<?> returnType = WindowInsets.class;
        MethodType type = MethodType.methodType(returnType, paramTypes);
        return type;

    }

    /**
     * The init site in slot 5 is built by bootstrapInit with only the lookup, name and type, and
     * its target returns the Object stored in __robo_data__.
     */
    private static Object linkInit(AlertController$2 initTarget) {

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
            // Assigning to an Object variable keeps the exact invocation's return type equal to
            // initType's Object.
            result = ((CallSite) linked.get()).getTarget().invokeExact(initTarget);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;

    }

    /**
     * Slot 6 holds the bootstrapInit handle. A failed lookup is cached as a LinkageError, as in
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

        Class<?>[] paramTypes = new Class<?>[]{AlertController$2.class};
        Class<?> returnType = Object.class;
        MethodType type = MethodType.methodType(returnType, paramTypes);
        return type;

    }

    // Caches each lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Indexes 0 to 6 match the slots used above. A null entry means that index has not been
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
         * Only the first compareAndSet at an index succeeds. A racing thread's entry is discarded,
         * and every caller returns the stored one, so all threads use the same call site, handle
         * or error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error wins over the value and is rethrown on each use, so a failed link is
         * never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap and checks that the result is a CallSite whose target type equals
         * args[2], the expected type; for insets this is (AlertController$2, View,
         * WindowInsets)WindowInsets. Errors pass through unchanged. Any other Throwable, including
         * the ClassCastException and WrongMethodTypeException thrown here, becomes a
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
         * Requires a bootstrap with at least two parameters and a Lookup first. It then passes the
         * bootstrap result through an identity handle for the class in args[2], which converts the
         * result to that type.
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
         * A LinkageError cause is returned unchanged. IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and any other
         * type maps to IncompatibleClassChangeError, whose cause is e's cause or e itself.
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
         * Casting to the type variable lets a checked Throwable escape without a throws clause at
         * the call site. No RuntimeException is ever returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
