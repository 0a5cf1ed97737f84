/*
 * Implements a menu item click listener whose handler asks the owning action mode's menu to
 * perform the clicked item. onMenuItemClick does not call its private implementation directly;
 * linkOnMenuItemClick creates or reuses a CallSite from InvokeDynamicSupport.bootstrap and invokes
 * its target. Construction and per-instance data follow the same scheme. Every site, handle and
 * link failure is cached in the nested Linkage class's static seven-slot array, which all
 * instances of this class share.
 */
package com.android.internal.view;

import android.view.MenuItem;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Click listener of a FloatingActionMode that performs the clicked item's action on the action
 * mode's menu. Calls are routed through Robolectric's invokedynamic support.
 */
public class FloatingActionMode$4 implements MenuItem.OnMenuItemClickListener, ShadowedObject {

    /**
     * Action mode whose mMenu performs clicked items; it stays null when the no-argument
     * constructor is used, and the click implementation reads it without a check.
     */
    FloatingActionMode owner;

    FloatingActionMode$4(FloatingActionMode owner) {
        // Set first, so owner is in place before per-instance data is created and before the
        // linked constructor body runs.
        this.owner = owner;
        $$robo$init();
        // Goes through cell 0's call site; the private body it links to is empty, but the site's
        // target is whatever bootstrap returned.
        linkConstructor(this, owner);
    }

    private void __constructor__(FloatingActionMode owner) {
        $$robo$$com_android_internal_view_FloatingActionMode_4$__constructor__(owner);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns the cell 3 site target's result, which is performItemAction's result when that
        // target runs the private implementation.
        return linkOnMenuItemClick(this, item);
    }

    private void $$robo$$com_android_internal_view_FloatingActionMode_4$__constructor__(
            FloatingActionMode owner) {
    }

    private final boolean $$robo$$com_android_internal_view_FloatingActionMode_4$onMenuItemClick(
            MenuItem item) {
        // Passes 0 as the second argument and returns performItemAction's answer unchanged.
        return owner.mMenu.performItemAction(item, 0);
    }

    /**
     * Holds null until $$robo$init runs; transient, so default serialization leaves it out.
     */
    public transient Object __robo_data__;

    public FloatingActionMode$4() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Only the first call on an instance stores data; later calls keep the value already
        // there.
        if (__robo_data__ == null) {
            __robo_data__ = FloatingActionMode$4.linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, cell 0 is filled by bootstrapping with lookup, "__constructor__",
     * (FloatingActionMode$4, FloatingActionMode)void, the private body's handle and 0; later calls
     * reuse the cached site or rethrow its cached error.
     */
    private static void linkConstructor(FloatingActionMode$4 receiver, FloatingActionMode owner) {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null) {
            try {
                value =
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                Integer.valueOf(0));
                error = null;
            } catch (LinkageError linkError) {
                value = null;
                error = linkError;
            }
            // If another thread stored first, keep returns that thread's entry, so every caller
            // shares one site.
            Linkage keep = Linkage.keep(0, value, error);
            if (linkage == null) {
                linkage = keep;
            }
        }
        try {
            ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(receiver, owner);
            return;
        } catch (Throwable t) {
            // pass rethrows the target's throwable as it is, checked exceptions included.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the static bootstrap handle, looked up once and shared by the constructor and
     * click sites.
     */
    private static MethodHandle bootstrapHandle() {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null) {
            try {
                value =
                        MethodHandles.lookup()
                                .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                error = null;
            } catch (ReflectiveOperationException linkError) {
                value = null;
                error = Linkage.failure(linkError);
            } catch (LinkageError linkError2) {
                value = null;
                error = linkError2;
            }
            Linkage keep = Linkage.keep(1, value, error);
            if (linkage == null) {
                linkage = keep;
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Five-parameter bootstrap type; the trailing int receives the Integer 0 that each site
     * passes, unboxed by invokeWithArguments.
     */
    private static MethodType bootstrapType() {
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
        parameters[0] = FloatingActionMode$4.class;
        parameters[1] = FloatingActionMode.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // With this class as the special caller, the handle binds the private method
                // without virtual dispatch and adds the receiver as its first parameter, so
                // (FloatingActionMode)void becomes (FloatingActionMode$4, FloatingActionMode)void.
                value =
                        MethodHandles.lookup()
                                .findSpecial(
                                        FloatingActionMode$4.class,
                                        "$$robo$$com_android_internal_view_FloatingActionMode_4$__constructor__",
                                        constructorImplType(),
                                        FloatingActionMode$4.class);
                error = null;
            } catch (ReflectiveOperationException linkError) {
                value = null;
                error = Linkage.failure(linkError);
            } catch (LinkageError linkError2) {
                value = null;
                error = linkError2;
            }
            Linkage keep = Linkage.keep(2, value, error);
            if (linkage == null) {
                linkage = keep;
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{FloatingActionMode.class});
    }

    /**
     * Cell 3 holds the click site, bootstrapped with the handle of the private click body that
     * cell 4 caches.
     */
    private static boolean linkOnMenuItemClick(FloatingActionMode$4 receiver, MenuItem item) {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(3);
        if (linkage == null) {
            try {
                value =
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "onMenuItemClick",
                                onMenuItemClickType(),
                                onMenuItemClickHandle(),
                                Integer.valueOf(0));
                error = null;
            } catch (LinkageError linkError) {
                value = null;
                error = linkError;
            }
            Linkage keep = Linkage.keep(3, value, error);
            if (linkage == null) {
                linkage = keep;
            }
        }
        try {
            // The exact type (FloatingActionMode$4, MenuItem)boolean matches the type that site
            // verified, so the primitive boolean comes back without conversion.
            return (boolean)
                    ((CallSite) linkage.get()).getTarget().invokeExact(receiver, item);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onMenuItemClickType() {
        Class[] parameters = new Class[2];
        parameters[0] = FloatingActionMode$4.class;
        parameters[1] = MenuItem.class;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static MethodHandle onMenuItemClickHandle() {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(4);
        if (linkage == null) {
            try {
                value =
                        MethodHandles.lookup()
                                .findSpecial(
                                        FloatingActionMode$4.class,
                                        "$$robo$$com_android_internal_view_FloatingActionMode_4$onMenuItemClick",
                                        onMenuItemClickImplType(),
                                        FloatingActionMode$4.class);
                error = null;
            } catch (ReflectiveOperationException linkError) {
                value = null;
                error = Linkage.failure(linkError);
            } catch (LinkageError linkError2) {
                value = null;
                error = linkError2;
            }
            Linkage keep = Linkage.keep(4, value, error);
            if (linkage == null) {
                linkage = keep;
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onMenuItemClickImplType() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{MenuItem.class});
    }

    /**
     * Cell 5 holds a site from bootstrapInit, built from only lookup, "initializing" and
     * (FloatingActionMode$4)Object; its target produces __robo_data__.
     */
    private static Object linkInitializing(FloatingActionMode$4 receiver) {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(5);
        if (linkage == null) {
            try {
                value =
                        Linkage.site(
                                initHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initType());
                error = null;
            } catch (LinkageError linkError) {
                value = null;
                error = linkError;
            }
            Linkage keep = Linkage.keep(5, value, error);
            if (linkage == null) {
                linkage = keep;
            }
        }
        try {
            return ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6 caches bootstrapInit on its own, because its (Lookup, String, MethodType)CallSite
     * type differs from bootstrap's.
     */
    private static MethodHandle initHandle() {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(6);
        if (linkage == null) {
            try {
                value =
                        MethodHandles.lookup()
                                .findStatic(
                                        InvokeDynamicSupport.class,
                                        "bootstrapInit",
                                        initBootstrapType());
                error = null;
            } catch (ReflectiveOperationException linkError) {
                value = null;
                error = Linkage.failure(linkError);
            } catch (LinkageError linkError2) {
                value = null;
                error = linkError2;
            }
            Linkage keep = Linkage.keep(6, value, error);
            if (linkage == null) {
                linkage = keep;
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{FloatingActionMode$4.class});
    }

    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 click site, 4
         * click handle, 5 initializing site, 6 bootstrapInit.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The compare-and-set succeeds only on an empty slot, so the first outcome, success or
            // error, stays fixed for the life of the class.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        /**
         * A cached error is thrown again instead of retrying the lookup.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // In every call shown, args[2] is the requested MethodType, and a target of any
                // other type is rejected.
                if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only handles with at least two parameters whose first is Lookup, then casts the
         * bootstrap result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause wins. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException each map to their matching Error, and any
         * other kind becomes IncompatibleClassChangeError with the same message.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the underlying failure as the cause: the exception's own cause when it has
            // one, otherwise the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable escape undeclared; callers put throw before
         * the call only so that the statement ends the path.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
