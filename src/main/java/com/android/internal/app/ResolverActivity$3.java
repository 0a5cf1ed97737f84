/*
 * Handles a click by passing the activity's other-profile target to the enclosing ResolverActivity
 * and closing it. Every public entry point reaches its body through a method-handle call site
 * instead of a direct call. The constructor, onClick and the instance-data setup each call a
 * static site method. On first use that method asks InvokeDynamicSupport to bootstrap a CallSite
 * and caches it in the static Linkage cells, then invokes the site's target with exact types. The
 * targets are the private $$robo$$ methods. The cells belong to the class, so linking happens once
 * and all instances reuse the result, including a cached linking error.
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
 * Implements ShadowedObject by exposing __robo_data__ through $$robo$getData. this$0 is the
 * activity that every click acts on.
 */
public class ResolverActivity$3 implements android.view.View.OnClickListener,
        ShadowedObject {
    /**
     * Holds the object returned by the init call site. It is assigned only while it is still null.
     */
    public transient Object __robo_data__;
    ResolverActivity this$0;

    /**
     * Body behind the onClick call site. It reads the other-profile entry from the activity's
     * adapter and, when there is one, selects it with false as the second argument.
     */
    private final void $$robo$$com_android_internal_app_ResolverActivity_3$onClick(View view) {
        ResolverActivity.DisplayResolveInfo otherProfile = this$0.mAdapter.getOtherProfile();
        // With no other-profile entry the click ends here: no field changes and the activity stays
        // open.
        if (otherProfile == null) {
            return;
        }
        // Set before onTargetSelected, so that call already sees -1.
        this$0.mProfileSwitchMessageId = -1;
        this$0.onTargetSelected(otherProfile, false);
        // Runs only after onTargetSelected has returned, so the selection is made before finish is
        // requested.
        this$0.finish();
    }

    /**
     * Empty body that the constructor call site links to through constructorHandle.
     */
    private void $$robo$$com_android_internal_app_ResolverActivity_3$__constructor__(ResolverActivity activity) {
    }

    private void __constructor__(ResolverActivity activity) {
        $$robo$$com_android_internal_app_ResolverActivity_3$__constructor__(activity);
    }

    /**
     * Forwards to the onClick call site, whose target is the private body above. Exceptions thrown
     * by that body reach the caller unchanged through Linkage.pass.
     */
    public void onClick(View view) {
        siteOnClick(this, view);
    }

    /**
     * Stores the activity first, then fills the instance data, then runs the linked constructor
     * body. This order means this$0 and __robo_data__ are both set before any linked code sees the
     * object.
     */
    ResolverActivity$3(ResolverActivity activity) {
        this.this$0 = activity;
        this.$$robo$init();
        site0(this, activity);
    }

    /**
     * Sets up the instance data only. It runs no linked constructor body and leaves this$0 null.
     */
    public ResolverActivity$3() {
        this.$$robo$init();
    }

    /**
     * Calling this more than once keeps the first non-null data.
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
     * Links cell 0 on first call. bootstrapHandle and constructorHandle fill cells 1 and 2, then
     * Linkage.site runs the bootstrap with the lookup, the name, constructorType, the target
     * handle and the int 0. Any LinkageError, including the BootstrapMethodError that site throws,
     * is cached in cell 0. Every later construction then rethrows it from get() without retrying.
     */
    private static void site0(ResolverActivity$3 listener, ResolverActivity activity) {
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
        // invokeExact needs the call's static type to be exactly (ResolverActivity$3,
        // ResolverActivity)void. The typed arguments and the void statement supply that, and
        // site() has already checked that the target has this type.
        try {
            ((CallSite) ((CallSite) linkage.get())).getTarget().invokeExact(listener, activity);
            return;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A reflective failure is converted
     * by failure(), so the cell holds either the handle or an error that get() rethrows.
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
     * The shape (Lookup, String, MethodType, MethodHandle, int)CallSite matches the five arguments
     * the site methods pass. invokeWithArguments unboxes their Integer into the int slot.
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
     * Type the constructor call site must expose, with the listener as the leading receiver.
     */
    private static MethodType constructorType() {
        Class returnClass = Void.TYPE;
        Class listenerClass = ResolverActivity$3.class;
        Class activityClass = ResolverActivity.class;
        return MethodType.methodType(returnClass, new Class[]{listenerClass, activityClass});
    }

    /**
     * findSpecial on a private method, with this class as caller, gives a non-virtual handle whose
     * type gains the receiver. For example, (ResolverActivity)void from implConstructorType
     * becomes (ResolverActivity$3, ResolverActivity)void, which equals constructorType and so
     * passes the check in Linkage.site.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class ownerClass = ResolverActivity$3.class;
                String name = "$$robo$$com_android_internal_app_ResolverActivity_3$__constructor__";
                MethodType methodType = implConstructorType();
                Class callerClass = ResolverActivity$3.class;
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
     * Follows the same pattern as site0, but for cell 3, with onClickHandle from cell 4 as the
     * target. The trailing int is also 0 here.
     */
    private static void siteOnClick(ResolverActivity$3 listener, View view) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site
                                (bootstrapHandle(), MethodHandles.lookup(),
                                        "onClick", onClickSiteType(), onClickHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        // An error cached in cell 3 is thrown by get() on every click and rethrown unchanged by
        // pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(listener, view);
            return;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onClickSiteType() {
        Class returnClass = Void.TYPE;
        Class listenerClass = ResolverActivity$3.class;
        Class viewClass = View.class;
        return MethodType.methodType(returnClass, new Class[]{listenerClass, viewClass});
    }

    /**
     * The handle found here has type (ResolverActivity$3, View)void, which equals onClickSiteType.
     */
    private static MethodHandle onClickHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class ownerClass = ResolverActivity$3.class;
                String name = "$$robo$$com_android_internal_app_ResolverActivity_3$onClick";
                MethodType methodType = onClickImplType();
                linkage = Linkage.keep(4, lookup.findSpecial(ownerClass,
                        name, methodType, ResolverActivity$3.class), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = Linkage.keep
                        (4, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onClickImplType() {
        Class returnClass = Void.TYPE;
        Class viewClass = View.class;
        return MethodType.methodType(returnClass, new Class[]{viewClass});
    }

    /**
     * Links cell 5 with the three-argument bootstrapInit, which takes no target handle and no int.
     * It then calls the site's target with the listener, and the returned object becomes
     * __robo_data__.
     */
    private static Object siteInit0(ResolverActivity$3 listener) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep
                        (5, Linkage.site
                                (initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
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
     * Cell 6 caches the bootstrapInit handle, typed by bootstrapInitType as (Lookup, String,
     * MethodType)CallSite.
     */
    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep
                        (6, MethodHandles.lookup().findStatic
                                (InvokeDynamicSupport.class,
                                        "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = Linkage.keep
                        (6, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class lookupClass = MethodHandles.Lookup.class;
        Class nameClass = String.class;
        Class typeClass = MethodType.class;
        return MethodType.methodType(CallSite.class, new Class[]{lookupClass, nameClass, typeClass});
    }

    private static MethodType initType() {
        Class returnClass = Object.class;
        Class listenerClass = ResolverActivity$3.class;
        return MethodType.methodType(returnClass, new Class[]{listenerClass});
    }

    // Caches each linked call site, or the error that linking it raised, once per cell.
    private static final class Linkage {
        /**
         * One slot per cell index 0 to 6. A slot changes only from null to a Linkage, because keep
         * is the only writer and compares against null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When threads race, compareAndSet lets only the first Linkage in. Each caller reads the
         * slot back, so all threads use the same handle or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            AtomicReferenceArray cellArray = cells;
            Linkage expected = null;
            Linkage created = new Linkage(value, error);
            cellArray.compareAndSet(cell, expected, created);
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every access instead of relinking.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the requested MethodType, since arguments[0] and [1] are the lookup and
         * the name. Errors pass through as they are. Any other throwable, including the
         * ClassCastException and WrongMethodTypeException thrown here, is wrapped in a
         * BootstrapMethodError, which is a LinkageError that callers cache.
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
         * Returns a LinkageError cause as it is. Otherwise it builds an
         * IncompatibleClassChangeError, narrowed to IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError according to the exception type. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError with the same message, and that exception as
         * its cause.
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
            // The cast to T is erased, so nothing is checked at run time. The RuntimeException
            // return type lets callers write throw pass(x) so the compiler sees the statement end.
            throw (T) thrown;
        }
    }
}
