/*
 * Runs a one-shot pre-draw callback for an ActionMenuPresenter: on the first pre-draw it computes
 * menu item animation info, unregisters itself from the menu view's ViewTreeObserver and starts
 * the item animations. Neither the presenter constructor nor onPreDraw runs its logic directly.
 * Each hands off to a static helper that links a CallSite once through the InvokeDynamicSupport
 * bootstrap and then calls the site's target with invokeExact; the default targets are the private
 * $$robo$$ methods. Linked handles, call sites and any linking error live in seven Linkage cells
 * shared by all instances. Construction sets menuPresenter, then __robo_data__, then runs the
 * constructor call site.
 */
package android.widget;

import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

/**
 * Instrumented listener whose calls are routed through bootstrapped call sites.
 */
public class ActionMenuPresenter$1 implements ViewTreeObserver.OnPreDrawListener, org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Per-instance data produced by the initializing call site. It is filled by $$robo$init only
     * while still null, and being transient it is left out of Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    private void $$robo$$android_widget_ActionMenuPresenter_1$__constructor__(android.widget.ActionMenuPresenter menuPresenter) {}
/**
 * Pre-draw work, reached through the call site linked in invokeOnPreDraw. It computes animation
 * info with false, starts the item animations and returns true, which lets the current draw pass
 * go ahead.
 */
private final boolean $$robo$$android_widget_ActionMenuPresenter_1$onPreDraw() {
menuPresenter.computeMenuItemAnimationInfo(false);

final ViewTreeObserver vto = ((View) menuPresenter.mMenuView).getViewTreeObserver();
// Unregistering during its own callback keeps the next pre-draw pass from running the animation
// setup again.
vto.removeOnPreDrawListener(this);

menuPresenter.runItemAnimations();
return true;
}
private void __constructor__(android.widget.ActionMenuPresenter menuPresenter) {
            $$robo$$android_widget_ActionMenuPresenter_1$__constructor__(menuPresenter);
        }

        /**
         * Sets menuPresenter first, then fills __robo_data__ through $$robo$init, then passes the
         * instance and presenter to the constructor call site in cell 0.
         */
        ActionMenuPresenter$1(android.widget.ActionMenuPresenter menuPresenter) { this.menuPresenter = menuPresenter;
            $$robo$init();
            invokeConstructor(this, menuPresenter);
            }
    /**
     * Presenter whose menu view and animation methods the pre-draw work uses; the no-argument
     * constructor leaves it null.
     */
    android.widget.ActionMenuPresenter menuPresenter;

    @Override
    public boolean onPreDraw() {
            // Goes through the call site in cell 3; the result is whatever that site's current
            // target returns.
            return invokeOnPreDraw(this);
        }
    /**
     * Only sets __robo_data__: menuPresenter stays null and the constructor call site is not run.
     */
    public ActionMenuPresenter$1() { $$robo$init(); }

    /**
     * The null check means a second call on the same instance does not replace data that is
     * already set.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializing(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() { return this.__robo_data__; }

    /**
     * Links cell 0 on first use: it fetches the bootstrap and asks it for a call site named
     * __constructor__ of type (ActionMenuPresenter$1, ActionMenuPresenter)void. The site's target
     * is the private constructor body, and 0 is passed as the last bootstrap argument. A
     * LinkageError raised while linking is stored in the cell, so later calls rethrow that error
     * instead of linking again.
     */
    private static void invokeConstructor(android.widget.ActionMenuPresenter$1 instance, android.widget.ActionMenuPresenter menuPresenter) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(
                    0,
                    Linkage.site(bootstrap, lookup, "__constructor__", constructorType(), constructorHandle(), 0),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // get() rethrows a stored error; otherwise invokeExact needs exactly
        // (ActionMenuPresenter$1, ActionMenuPresenter)void, the type site already checked on the
        // target.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, menuPresenter);
        } catch (Throwable throwable) {
            // Rethrows the target's throwable unchanged, checked or not, without wrapping it.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves the static InvokeDynamicSupport.bootstrap once into cell 1. A reflective failure is
     * converted by failure and cached too, so every later call throws the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(
                    1,
                    lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching the five
     * arguments invokeConstructor and invokeOnPreDraw hand to site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {ActionMenuPresenter$1.class, ActionMenuPresenter.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller binds the private method without virtual
     * dispatch and prepends the receiver. The handle type becomes (ActionMenuPresenter$1,
     * ActionMenuPresenter)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(
                    2,
                    lookup.findSpecial(
                        ActionMenuPresenter$1.class,
                        "$$robo$$android_widget_ActionMenuPresenter_1$__constructor__",
                        constructorSuperType(),
                        ActionMenuPresenter$1.class
                    ),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Type of the private constructor body without the receiver that findSpecial adds.
     */
    private static MethodType constructorSuperType() {
        Class<?>[] parameters = {ActionMenuPresenter.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking pattern as invokeConstructor, using cells 3 and 4, site name onPreDraw and type
     * (ActionMenuPresenter$1)boolean.
     */
    private static boolean invokeOnPreDraw(android.widget.ActionMenuPresenter$1 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(
                    3,
                    Linkage.site(bootstrap, lookup, "onPreDraw", onPreDrawType(), onPreDrawHandle(), 0),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (boolean) cast fixes the call's return type, so invokeExact matches the
            // (ActionMenuPresenter$1)boolean type verified by site.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType onPreDrawType() {
        Class<?>[] parameters = {ActionMenuPresenter$1.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Binds the private onPreDraw body into cell 4; noArgBooleanType plus the prepended receiver
     * gives (ActionMenuPresenter$1)boolean.
     */
    private static MethodHandle onPreDrawHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(
                    4,
                    lookup.findSpecial(
                        ActionMenuPresenter$1.class,
                        "$$robo$$android_widget_ActionMenuPresenter_1$onPreDraw",
                        noArgBooleanType(),
                        ActionMenuPresenter$1.class
                    ),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgBooleanType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Links cell 5 through bootstrapInit, which takes only lookup, name and type, so site gets
     * three arguments and no target handle. The site returns the object stored in __robo_data__.
     */
    private static java.lang.Object initializing(android.widget.ActionMenuPresenter$1 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = initBootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(
                    5,
                    Linkage.site(bootstrap, lookup, "initializing", initType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches InvokeDynamicSupport.bootstrapInit in cell 6 under the same error rules as
     * bootstrapHandle.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = Linkage.keep(
                    6,
                    lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {ActionMenuPresenter$1.class};
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * One resolved value or one LinkageError per cell index.
     */
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 onPreDraw site, 4
         * onPreDraw body, 5 init site, 6 init bootstrap. A null slot means not linked yet.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first result stored win; a thread that lost the race discards its
         * own and returns the stored one, so all callers share one value or one error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0] is the lookup, [1] the name and [2] the requested MethodType. The result
         * must be a CallSite whose target has exactly that type; for example, the onPreDraw site
         * must report (ActionMenuPresenter$1)boolean. Errors pass through as they are, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first. It passes the
         * bootstrap's result through an identity handle of the class in arguments[2], so a value
         * of another type ends as a BootstrapMethodError wrapping the cast failure.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * T is erased, so the cast is unchecked and a checked exception escapes undeclared. The
         * RuntimeException return type only lets callers write throw pass(...); the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

}
