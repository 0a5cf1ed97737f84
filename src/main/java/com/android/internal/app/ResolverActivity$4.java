/*
 * Makes the activity's views keep drawing while window animations run. When a view is attached,
 * its ViewRootImpl is told to draw during windows animating; detaching does nothing. Both
 * callbacks, the constructor and the instance-data setup go through static site methods. On first
 * use each one bootstraps a CallSite through InvokeDynamicSupport and caches it, or the linking
 * error, in the static Linkage cells. Each site's target is a private $$robo$$ method found with
 * findSpecial, so all behaviour lives in those bodies and the public methods only forward. The
 * cells belong to the class, so every instance shares one linking result per call site.
 */
package com.android.internal.app;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Attach-state listener that also implements ShadowedObject. this$0 is stored by the constructor
 * but read by neither callback body.
 */
public class ResolverActivity$4 implements android.view.View.OnAttachStateChangeListener,
        ShadowedObject {
    /**
     * Instance data from the init call site. It is set only while still null and is returned as it
     * is by $$robo$getData.
     */
    public transient Object __robo_data__;
    ResolverActivity this$0;

    /**
     * Body behind onViewAttachedToWindow. It reaches the root through the view passed in and sets
     * the flag to true on every attach.
     */
    private final void $$robo$$com_android_internal_app_ResolverActivity_4$onViewAttachedToWindow(View view) {
        view.getViewRootImpl().setDrawDuringWindowsAnimating(true);
    }

    /**
     * Body behind onViewDetachedFromWindow. It does nothing, so the flag set on attach is left in
     * place.
     */
    private final void $$robo$$com_android_internal_app_ResolverActivity_4$onViewDetachedFromWindow(View view) {
    }

    private void $$robo$$com_android_internal_app_ResolverActivity_4$__constructor__(ResolverActivity activity) {
    }

    private void __constructor__(ResolverActivity activity) {
        $$robo$$com_android_internal_app_ResolverActivity_4$__constructor__(activity);
    }

    /**
     * Forwards to the call site in cell 3. Whatever the linked body throws surfaces here
     * unchanged.
     */
    public void onViewAttachedToWindow(View view) {
        siteAttached(this, view);
    }

    /**
     * Forwards to the call site in cell 5, which ends in the empty detach body.
     */
    public void onViewDetachedFromWindow(View view) {
        siteDetached(this, view);
    }

    /**
     * The field is assigned before $$robo$init and the linked constructor body run, so both can
     * already see the activity. The data is filled before site0 links or calls anything.
     */
    ResolverActivity$4(ResolverActivity activity) {
        this.this$0 = activity;
        this.$$robo$init();
        site0(this, activity);
    }

    /**
     * Fills the instance data only. No linked constructor body runs and this$0 stays null.
     */
    public ResolverActivity$4() {
        this.$$robo$init();
    }

    /**
     * The null check makes repeated calls keep the first data object.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInit0(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first call, fills cell 0 by resolving the bootstrap (cell 1) and the constructor target
     * (cell 2), then bootstrapping with the name __constructor__ and the int 0. A LinkageError
     * raised while linking is kept in cell 0 and thrown again by get() on each later construction.
     */
    private static void site0(ResolverActivity$4 listener, ResolverActivity activity) {
        int cell = 0;
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(cell,
                        Linkage.site
                                (bootstrapHandle(), MethodHandles.lookup(),
                                        "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(cell)), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // The static call type (ResolverActivity$4, ResolverActivity)void must equal the target's
        // type exactly for invokeExact. Linkage.site has already enforced that equality.
        try {
            ((CallSite) ((CallSite) linkage.get())).getTarget().invokeExact(listener, activity);
            return;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 is shared by all three site methods that take a target handle, so the bootstrap is
     * looked up only once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep
                        (1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                                "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = Linkage.keep
                        (1, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Five parameters followed by a CallSite return, in the same order the site methods pass their
     * arguments. The boxed Integer argument is unboxed into the int slot when invoked.
     */
    private static MethodType bootstrapType() {
        Class lookupClass = MethodHandles.Lookup.class;
        Class nameClass = String.class;
        Class typeClass = MethodType.class;
        Class handleClass = MethodHandle.class;
        Class intClass = Integer.TYPE;
        Class callSiteClass = CallSite.class;
        return MethodType.methodType(callSiteClass, new Class[]
                {lookupClass, nameClass, typeClass, handleClass, intClass});
    }

    /**
     * Expected site type: the receiver first, then the activity.
     */
    private static MethodType constructorType() {
        Class returnClass = Void.TYPE;
        Class listenerClass = ResolverActivity$4.class;
        Class activityClass = ResolverActivity.class;
        return MethodType.methodType(returnClass, new Class[]{listenerClass, activityClass});
    }

    /**
     * Cell 2 caches a non-virtual handle to the private constructor body. Its type is
     * implConstructorType with the receiver added, which gives (ResolverActivity$4,
     * ResolverActivity)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class ownerClass = ResolverActivity$4.class;
                String name = "$$robo$$com_android_internal_app_ResolverActivity_4$__constructor__";
                MethodType methodType = implConstructorType();
                Class callerClass = ResolverActivity$4.class;
                linkage = Linkage.keep(2, lookup.findSpecial(ownerClass, name,
                        methodType, callerClass), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = Linkage.keep
                        (2, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType implConstructorType() {
        Class returnClass = Void.TYPE;
        Class activityClass = ResolverActivity.class;
        return MethodType.methodType(returnClass, new Class[]{activityClass});
    }

    /**
     * Links cell 3 using the handle cached in cell 4 as its target and viewSiteType as the
     * required type. A failed link stays in cell 3, so every attach callback after it throws the
     * same error.
     */
    private static void siteAttached(ResolverActivity$4 listener, View view) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site
                                (bootstrapHandle(), MethodHandles.lookup(),
                                        "onViewAttachedToWindow", viewSiteType(),
                                        attachedHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        // Casting to CallSite and calling as a void statement with exact argument types makes the
        // invokeExact call type (ResolverActivity$4, View)void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(listener, view);
            return;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by the attach and detach sites, because both callbacks take a View and return
     * nothing.
     */
    private static MethodType viewSiteType() {
        Class returnClass = Void.TYPE;
        Class listenerClass = ResolverActivity$4.class;
        Class viewClass = View.class;
        return MethodType.methodType(returnClass, new Class[]{listenerClass, viewClass});
    }

    /**
     * Resolved with findSpecial, so the private attach body is called directly. Its handle type is
     * viewImplType with the receiver in front, matching viewSiteType.
     */
    private static MethodHandle attachedHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class ownerClass = ResolverActivity$4.class;
                String name = "$$robo$$com_android_internal_app_ResolverActivity_4$onViewAttachedToWindow";
                MethodType methodType = viewImplType();
                linkage = Linkage.keep(4, lookup.findSpecial(ownerClass,
                        name, methodType, ResolverActivity$4.class), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = Linkage.keep
                        (4, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Parameter list of both private callback bodies. The receiver is not included because
     * findSpecial adds it.
     */
    private static MethodType viewImplType() {
        Class returnClass = Void.TYPE;
        Class viewClass = View.class;
        return MethodType.methodType(returnClass, new Class[]{viewClass});
    }

    /**
     * Same steps as the attach site, but in cell 5, with the detach body from cell 6 as the
     * target.
     */
    private static void siteDetached(ResolverActivity$4 listener, View view) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site
                                (bootstrapHandle(), MethodHandles.lookup(),
                                        "onViewDetachedFromWindow", viewSiteType(),
                                        detachedHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        // Rethrows any error cached in cell 5 each time a detach arrives.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(listener, view);
            return;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 holds the handle to the empty detach body, or the LinkageError produced by failure()
     * if the lookup failed.
     */
    private static MethodHandle detachedHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class ownerClass = ResolverActivity$4.class;
                String name = "$$robo$$com_android_internal_app_ResolverActivity_4$onViewDetachedFromWindow";
                MethodType methodType = viewImplType();
                linkage = Linkage.keep(6, lookup.findSpecial(ownerClass,
                        name, methodType, ResolverActivity$4.class), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = Linkage.keep
                        (6, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Links cell 7 through bootstrapInit, using only the lookup, the name "initializing" and
     * initType, with no target handle. The target it returns takes the listener and produces the
     * object stored in __robo_data__.
     */
    private static Object siteInit0(ResolverActivity$4 listener) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep
                        (7, Linkage.site
                                (initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            Object data = ((CallSite) linkage.get()).getTarget().invokeExact(listener);
            return data;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 caches the static bootstrapInit handle used only by the init site.
     */
    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep
                        (8, MethodHandles.lookup().findStatic
                                (InvokeDynamicSupport.class,
                                        "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = Linkage.keep
                        (8, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters, unlike the five in bootstrapType, because the init bootstrap receives no
     * target or int.
     */
    private static MethodType bootstrapInitType() {
        Class lookupClass = MethodHandles.Lookup.class;
        Class nameClass = String.class;
        Class typeClass = MethodType.class;
        return MethodType.methodType(CallSite.class, new Class[]{lookupClass, nameClass, typeClass});
    }

    /**
     * Type of the init site: listener in, data object out.
     */
    private static MethodType initType() {
        Class returnClass = Object.class;
        Class listenerClass = ResolverActivity$4.class;
        return MethodType.methodType(returnClass, new Class[]{listenerClass});
    }

    // Caches each linked call site, or the error that linking it raised, once per cell.
    private static final class Linkage {
        /**
         * Nine slots, for cell indices 0 through 8 used by the methods above. Each slot is written
         * at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only for the first writer of a slot. Reading the slot back
         * afterwards gives every racing caller that first value, even if its own Linkage was
         * discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            AtomicReferenceArray cellArray = cells;
            Linkage expected = null;
            Linkage created = new Linkage(value, error);
            cellArray.compareAndSet(cell, expected, created);
            return cells.get(cell);
        }

        /**
         * A stored error wins over the value, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with the given arguments and accepts only a CallSite whose target
         * type equals arguments[2], the requested MethodType. Errors escape as they are; any other
         * throwable becomes a BootstrapMethodError, which the site methods catch as a LinkageError
         * and cache.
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
                int parameterCount = bootstrap.type().parameterCount();
                if ((parameterCount >= 2) && (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    Class constantClass = (Class) arguments[2];
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity(constantClass).invoke(made);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise the error class is chosen by the
         * exception type, with IncompatibleClassChangeError as the fallback. Its cause is the
         * exception's own cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
            }
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError) error;
        }

        // Rethrows the throwable unchanged, checked or not.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased, so this throws the original object without any check. The
            // RuntimeException return type exists only so callers can write throw pass(thrown).
            throw (T) thrown;
        }
    }
}
