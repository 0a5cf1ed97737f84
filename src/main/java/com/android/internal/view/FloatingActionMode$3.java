/*
 * Implements a menu callback whose item-selected handler hands the item and the owning mode to
 * owner.mCallback.onActionItemClicked and whose mode-change handler does nothing. Neither public
 * handler calls its private implementation directly. Each one calls a static link helper, which
 * creates or reuses a CallSite from InvokeDynamicSupport.bootstrap and invokes that site's target;
 * bootstrap is handed the matching private $$robo$$ method's handle. Construction follows the same
 * path and runs in a fixed order: owner is set, then $$robo$init fills __robo_data__, then the
 * linked constructor body runs. Every site, handle and link failure is cached in the nested
 * Linkage class's static cells array, which all instances share.
 */
package com.android.internal.view;

import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Menu callback of a FloatingActionMode that forwards selected items to the action mode's
 * callback. Calls are routed through Robolectric's invokedynamic support.
 */
public class FloatingActionMode$3 implements MenuBuilder.Callback, ShadowedObject {

    /**
     * Action mode whose mCallback receives selected items; only the one-argument constructor sets
     * it, so it stays null after the no-argument constructor.
     */
    FloatingActionMode owner;

    FloatingActionMode$3(FloatingActionMode owner) {
        // Set first, so owner is already in place when per-instance data is created and when the
        // linked constructor body runs.
        this.owner = owner;
        // Runs before linkConstructor, so __robo_data__ exists by the time the constructor body is
        // invoked through its call site.
        $$robo$init();
        // The private body this reaches is empty, but the call still goes through cell 0's
        // CallSite, so the target bootstrap installed receives it.
        linkConstructor(this, owner);
    }

    private void __constructor__(FloatingActionMode owner) {
        $$robo$$com_android_internal_view_FloatingActionMode_3$__constructor__(owner);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // The boolean is whatever the cell 5 site's target returns; when that target runs the
        // private implementation, it is onActionItemClicked's result.
        return linkMenuItemSelected(this, menu, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // Routed through cell 3's site even though the private body is empty, so the target
        // bootstrap chose still receives every mode change.
        linkMenuModeChange(this, menu);
    }

    private void $$robo$$com_android_internal_view_FloatingActionMode_3$__constructor__(FloatingActionMode owner) {
    }

    private final boolean $$robo$$com_android_internal_view_FloatingActionMode_3$onMenuItemSelected(
            MenuBuilder menu, MenuItem item) {
        // The menu argument is ignored; only the item and the owning mode reach the callback, and
        // its answer becomes the selection result.
        return owner.mCallback.onActionItemClicked(owner, item);
    }

    private final void $$robo$$com_android_internal_view_FloatingActionMode_3$onMenuModeChange(
            MenuBuilder menu) {
        // no-op
    }

    /**
     * Holds null until $$robo$init runs; transient, so default Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Leaves owner null, and the item-selected implementation dereferences owner, so only
     * instances built with the one-argument constructor can forward selections.
     */
    public FloatingActionMode$3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first stored value, so a second $$robo$init on the same
        // instance does not replace it.
        if (__robo_data__ == null) {
            __robo_data__ = FloatingActionMode$3.linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, cell 0 is filled by bootstrapping with lookup, the name "__constructor__", the
     * type (FloatingActionMode$3, FloatingActionMode)void, the private body's handle and the int
     * 0. Later calls reuse the cached site, or rethrow its cached error.
     */
    private static void linkConstructor(FloatingActionMode$3 receiver, FloatingActionMode owner) {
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
            // keep stores the outcome only if the slot is still empty, so racing threads all end
            // up with the entry that won; a LinkageError is cached the same way and rethrown by
            // get on every later call.
            Linkage keep = Linkage.keep(0, value, error);
            if (linkage == null) {
                linkage = keep;
            }
        }
        // invokeExact needs the static argument and return types to match the target exactly; site
        // has already checked that the target's type equals constructorType, so a
        // FloatingActionMode$3 receiver, a FloatingActionMode owner and a void result line up.
        try {
            ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(receiver, owner);
            return;
        } catch (Throwable t) {
            // pass rethrows the target's throwable unchanged, checked or not, instead of wrapping
            // it; the throw keyword is there only because pass is declared to return a value.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle, which the constructor,
     * mode-change and item-selected sites all share, so the lookup happens once per class.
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
                // failure turns a reflective exception into a LinkageError, so the cache and get
                // only ever deal with one kind of error.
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
     * Gives bootstrap the type (Lookup, String, MethodType, MethodHandle, int)CallSite;
     * invokeWithArguments unboxes the Integer.valueOf(0) that each site passes into the trailing
     * int.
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
        parameters[0] = FloatingActionMode$3.class;
        parameters[1] = FloatingActionMode.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the special caller gives a non-virtual handle to
                // the private body and puts the receiver first, so (FloatingActionMode)void
                // becomes (FloatingActionMode$3, FloatingActionMode)void, which equals
                // constructorType.
                value =
                        MethodHandles.lookup()
                                .findSpecial(
                                        FloatingActionMode$3.class,
                                        "$$robo$$com_android_internal_view_FloatingActionMode_3$__constructor__",
                                        constructorImplType(),
                                        FloatingActionMode$3.class);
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
     * Cell 3 holds the mode-change site, bootstrapped like the constructor site but with the
     * handle that menuModeChangeHandle caches in cell 4.
     */
    private static void linkMenuModeChange(FloatingActionMode$3 receiver, MenuBuilder menu) {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(3);
        if (linkage == null) {
            try {
                value =
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "onMenuModeChange",
                                menuModeChangeType(),
                                menuModeChangeHandle(),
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
            ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(receiver, menu);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType menuModeChangeType() {
        Class[] parameters = new Class[2];
        parameters[0] = FloatingActionMode$3.class;
        parameters[1] = MenuBuilder.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle menuModeChangeHandle() {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(4);
        if (linkage == null) {
            try {
                value =
                        MethodHandles.lookup()
                                .findSpecial(
                                        FloatingActionMode$3.class,
                                        "$$robo$$com_android_internal_view_FloatingActionMode_3$onMenuModeChange",
                                        menuModeChangeImplType(),
                                        FloatingActionMode$3.class);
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

    private static MethodType menuModeChangeImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MenuBuilder.class});
    }

    /**
     * Cell 5 holds the selection site and cell 6 its implementation handle; because
     * menuItemSelectedType declares Boolean.TYPE, the exact invocation returns a primitive
     * boolean.
     */
    private static boolean linkMenuItemSelected(
            FloatingActionMode$3 receiver, MenuBuilder menu, MenuItem item) {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(5);
        if (linkage == null) {
            try {
                value =
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "onMenuItemSelected",
                                menuItemSelectedType(),
                                menuItemSelectedHandle(),
                                Integer.valueOf(0));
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
            return (boolean)
                    ((CallSite) linkage.get())
                            .getTarget()
                            .invokeExact(receiver, menu, item);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType menuItemSelectedType() {
        Class[] parameters = new Class[3];
        parameters[0] = FloatingActionMode$3.class;
        parameters[1] = MenuBuilder.class;
        parameters[2] = MenuItem.class;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static MethodHandle menuItemSelectedHandle() {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(6);
        if (linkage == null) {
            try {
                value =
                        MethodHandles.lookup()
                                .findSpecial(
                                        FloatingActionMode$3.class,
                                        "$$robo$$com_android_internal_view_FloatingActionMode_3$onMenuItemSelected",
                                        menuItemSelectedImplType(),
                                        FloatingActionMode$3.class);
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

    private static MethodType menuItemSelectedImplType() {
        Class[] parameters = new Class[2];
        parameters[0] = MenuBuilder.class;
        parameters[1] = MenuItem.class;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 7 holds the site that produces per-instance data; it comes from bootstrapInit with only
     * lookup, "initializing" and (FloatingActionMode$3)Object, and takes no implementation handle
     * or int.
     */
    private static Object linkInitializing(FloatingActionMode$3 receiver) {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(7);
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
            Linkage keep = Linkage.keep(7, value, error);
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
     * Cell 8 caches bootstrapInit apart from the cell 1 handle, because bootstrapInit's type has
     * three parameters instead of five.
     */
    private static MethodHandle initHandle() {
        Object value;
        LinkageError error;
        Linkage linkage = (Linkage) Linkage.cells.get(8);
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
            Linkage keep = Linkage.keep(8, value, error);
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
        return MethodType.methodType(Object.class, new Class[]{FloatingActionMode$3.class});
    }

    /**
     * Cached outcome of one lookup or bootstrap; get uses value when error is null and throws
     * error otherwise.
     */
    private static final class Linkage {
        /**
         * Nine slots: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor handle,
         * 3 and 4 cover mode change, 5 and 6 cover item selection, and 7 and 8 hold the
         * initializing site and bootstrapInit.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first entry stay; the read after it returns
            // that winner even when this call lost.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        /**
         * Rethrows a cached failure rather than retrying, so a failed link fails the same way on
         * every call.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                // args are passed to the bootstrap method in order; in every call shown, args[2]
                // is the requested MethodType, which the check below compares against.
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A site whose target type differs from the requested one, for example
                // (Object)Object instead of (FloatingActionMode$3)Object, is refused before it can
                // be cached.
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
         * Accepts only bootstrap handles with at least two parameters whose first is Lookup, then
         * passes the bootstrap result through an identity handle for the class in args[2], which
         * casts the result to that class.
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
         * A LinkageError that is already the cause is returned as it is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the matching Error for IllegalAccessException,
         * NoSuchMethodException or NoSuchFieldException; for example, a NoSuchMethodException from
         * findSpecial becomes a NoSuchMethodError with the same message.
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
            // Keeps the underlying failure reachable: the cause is the exception's own cause when
            // it has one, otherwise the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, so a checked throwable leaves without
         * being declared or wrapped; the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
