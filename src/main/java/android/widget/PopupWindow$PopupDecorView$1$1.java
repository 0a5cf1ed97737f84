/*
 * Supplies a transition epicenter callback whose onGetEpicenter hands back the Rect stored at
 * construction, with both construction and that call routed through Robolectric's
 * InvokeDynamicSupport. Each routed call reads a cell of the shared Linkage.lambdas array. On
 * first use it resolves the bootstrap and target handles, asks the bootstrap for a CallSite, and
 * stores either the site or the LinkageError in that cell. It then invokes the site's target
 * exactly. Construction assigns the fields, fills __robo_data__ from the "initializing" site, and
 * only then runs the routed constructor call.
 */
package android.widget;

import android.graphics.Rect;
import android.transition.Transition;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PopupWindow$PopupDecorView$1$1 extends Transition.EpicenterCallback implements ShadowedObject {
    /**
     * Holds the object returned by the initializing call site; $$robo$init sets it at most once
     * per instance, and $$robo$getData hands it out.
     */
    public transient Object __robo_data__;
    Rect epicenter;
    PopupWindow$PopupDecorView$1 outer;

    /**
     * Target of the constructor call site; it receives the same arguments, but the fields are
     * already assigned by the real constructor before it runs.
     */
    private void $$robo$$android_widget_PopupWindow_PopupDecorView_1_1$__constructor__(PopupWindow$PopupDecorView$1 outer, Rect epicenter) {
    }

    /**
     * Default epicenter behaviour: returns the stored rectangle as is and ignores the transition,
     * so an instance built with the no-arg constructor yields null.
     */
    private final Rect $$robo$$android_widget_PopupWindow_PopupDecorView_1_1$onGetEpicenter(Transition transition) {
        return this.epicenter;
    }

    private static void invokeConstructor(PopupWindow$PopupDecorView$1$1 inst, PopupWindow$PopupDecorView$1 outer, Rect epicenter) {
        // Cell 0 holds the constructor call site, so only the first construction bootstraps it and
        // later instances reuse it.
        Linkage linked = Linkage.lambdas.get(0);
        if (linked == null) {
            try {
                // The trailing 0 fills the int parameter that bootstrapType declares for the
                // bootstrap method.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later construction rethrows the same
                // error from get() instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(inst, outer, epicenter);
        } catch (Throwable thrown) {
            // pass rethrows the target's Throwable unchanged, so checked exceptions reach the
            // caller without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private void __constructor__(PopupWindow$PopupDecorView$1 outer, Rect epicenter) {
        this.$$robo$$android_widget_PopupWindow_PopupDecorView_1_1$__constructor__(outer, epicenter);
    }

    /**
     * The fields are assigned before dispatch setup, so they already hold their values when the
     * linked constructor call runs.
     */
    PopupWindow$PopupDecorView$1$1(PopupWindow$PopupDecorView$1 parent, Rect rect) {
        super();
        outer = parent;
        epicenter = rect;
        this.$$robo$init();
        // Runs after $$robo$init, so __robo_data__ is already set when the site's target is
        // invoked.
        invokeConstructor(this, parent, rect);
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches InvokeDynamicSupport.bootstrap; the constructor site and the
        // onGetEpicenter site both use it.
        Linkage linked = Linkage.lambdas.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to a matching LinkageError, so the cell only
                // ever stores errors of that type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, site type, target handle and int, in the order Linkage.site receives them
        // after the bootstrap handle.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // The receiver comes first because findSpecial prepends it to the target's type;
        // Linkage.site rejects a site whose target type differs from this.
        Class<?>[] parameters = new Class<?>[]{PopupWindow$PopupDecorView$1$1.class, PopupWindow$PopupDecorView$1.class, Rect.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.lambdas.get(2);
        if (linked == null) {
            try {
                // findSpecial binds the private method without virtual dispatch, giving the handle
                // type (instance, outer, Rect)void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PopupWindow$PopupDecorView$1$1.class, "$$robo$$android_widget_PopupWindow_PopupDecorView_1_1$__constructor__", constructorType(), PopupWindow$PopupDecorView$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[]{PopupWindow$PopupDecorView$1.class, Rect.class};
        return MethodType.methodType(void.class, parameters);
    }

    @Override // android.transition.Transition.EpicenterCallback
    public Rect onGetEpicenter(Transition transition) {
        // Cell 3 caches the epicenter site; casting the result to Rect makes the invokeExact
        // signature match onGetEpicenterSiteType exactly.
        Linkage linked = Linkage.lambdas.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onGetEpicenter", onGetEpicenterSiteType(), onGetEpicenterHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Rect) ((CallSite) linked.get()).getTarget().invokeExact(this, transition);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Leaves outer and epicenter unset and only sets up the dispatcher.
     */
    public PopupWindow$PopupDecorView$1$1() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first dispatcher if $$robo$init runs again, as it does from the
        // two-argument constructor.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = getDispatcher(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static MethodType onGetEpicenterSiteType() {
        Class<?>[] parameters = new Class<?>[]{PopupWindow$PopupDecorView$1$1.class, Transition.class};
        return MethodType.methodType(Rect.class, parameters);
    }

    private static MethodHandle onGetEpicenterHandle() {
        Linkage linked = Linkage.lambdas.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PopupWindow$PopupDecorView$1$1.class, "$$robo$$android_widget_PopupWindow_PopupDecorView_1_1$onGetEpicenter", onGetEpicenterType(), PopupWindow$PopupDecorView$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType onGetEpicenterType() {
        Class<?>[] parameters = new Class<?>[]{Transition.class};
        return MethodType.methodType(Rect.class, parameters);
    }

    private static Object getDispatcher(PopupWindow$PopupDecorView$1$1 inst) {
        // Cell 5 caches the initializing site, bootstrapped by bootstrapInit with no target
        // handle; its target maps an instance to its dispatcher object.
        Linkage linked = Linkage.lambdas.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(inst);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.lambdas.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = new Class<?>[]{PopupWindow$PopupDecorView$1$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Seven cells, indexed 0 to 6 by the methods above; a null cell means not yet linked.
         */
        static final AtomicReferenceArray<PopupWindow$PopupDecorView$1$1.Linkage> lambdas = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static PopupWindow$PopupDecorView$1$1.Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever result lands first when threads race; the re-read
            // returns that stored entry, so all callers share one value per cell.
            lambdas.compareAndSet(cell, null, new PopupWindow$PopupDecorView$1$1.Linkage(value, error));
            return lambdas.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2], the requested site type;
         * Errors pass through and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking a Lookup first and at least two parameters, then
                // converts its result to the class in arguments[2] through identity.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned as is; otherwise, for example,
            // NoSuchMethodException becomes NoSuchMethodError with the same message.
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

            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The generic throws clause lets a checked Throwable escape unchecked; it never returns,
         * and the return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
