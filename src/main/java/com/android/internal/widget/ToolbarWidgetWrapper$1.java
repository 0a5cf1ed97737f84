/*
 * Handles a click on the toolbar's navigation control by reporting a home-id menu item to the
 * wrapper's window callback. The real bodies are reached only indirectly: the constructor and
 * onClick pass their work to static Site methods. Each Site method links a CallSite once through
 * InvokeDynamicSupport.bootstrap and then invokes that site's target, which is built with
 * findSpecial from a private body method. Linked sites, handles and any linkage failure sit in
 * static Linkage slots that all instances share, so the first call of each kind does the linking
 * and later calls reuse it.
 */
package com.android.internal.widget;

import android.view.View;

import com.android.internal.view.menu.ActionMenuItem;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ToolbarWidgetWrapper$1 implements View.OnClickListener, ShadowedObject {
    /**
     * Enclosing wrapper, set by the constructor before the body runs; the body reads its toolbar
     * and title, and the click body reads its window callback and prepared flag.
     */
    ToolbarWidgetWrapper outer;

    /**
     * Constructor body, reached only through constructorSite. It ignores its parameter and reads
     * outer, so outer must already be assigned; the item is given the id android.R.id.home and the
     * wrapper's title as it is at this moment.
     */
    private void $$robo$$com_android_internal_widget_ToolbarWidgetWrapper_1$__constructor__(ToolbarWidgetWrapper toolbarWidgetWrapper) {
        mNavItem = new ActionMenuItem(outer.mToolbar.getContext(), 0, android.R.id.home, 0, 0, outer.mTitle);
    }

    /**
     * Click body: the item goes out with feature id 0 only when a window callback exists and
     * mMenuPrepared is true, otherwise the click does nothing.
     */
    private final void $$robo$$com_android_internal_widget_ToolbarWidgetWrapper_1$onClick(View view) {
        if (outer.mWindowCallback != null && outer.mMenuPrepared) {
            outer.mWindowCallback.onMenuItemSelected(0, mNavItem);
        }
    }

    /**
     * Order matters: outer is set first because the linked body dereferences it, and $$robo$init
     * runs before constructorSite so __robo_data__ exists before the body executes.
     */
    ToolbarWidgetWrapper$1(ToolbarWidgetWrapper wrapper) {
        outer = wrapper;
        $$robo$init();
        constructorSite(this, wrapper);
    }

    /**
     * Per-instance value returned by initSite; being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Built once per instance by the constructor body and reused on every click.
     */
    ActionMenuItem mNavItem;

    /**
     * Delegates to onClickSite, so what runs is the target held by the linked call site.
     */
    @Override
    public void onClick(View view) {
        onClickSite(this, view);
    }

    /**
     * Runs only the data setup and no constructor body, so outer and mNavItem stay null.
     */
    public ToolbarWidgetWrapper$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first value if this is called more than once.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private void __constructor__(ToolbarWidgetWrapper outer) {
        $$robo$$com_android_internal_widget_ToolbarWidgetWrapper_1$__constructor__(outer);
    }

    private static void constructorSite(ToolbarWidgetWrapper$1 self, ToolbarWidgetWrapper toolbarWidgetWrapper) {
        // Slot 0 holds this site. The bootstrap receives lookup, name, site type, target handle
        // and the int 0, and link rejects a site whose target type differs from constructorType.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // A linkage failure is cached as well, so every later construction rethrows the
                // same error instead of retrying.
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static types to match the site exactly: (ToolbarWidgetWrapper$1,
        // ToolbarWidgetWrapper) returning void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, toolbarWidgetWrapper);
        } catch (Throwable th) {
            // pass rethrows the throwable unwrapped; its RuntimeException return type lets this
            // line be written as a throw.
            throw Linkage.pass(th);
        }
    }

    /**
     * Finds the static bootstrap once and caches it in slot 1; failure turns a
     * ReflectiveOperationException into the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, ToolbarWidgetWrapper$1.class, ToolbarWidgetWrapper.class);
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private body and
     * prepends the receiver, so (ToolbarWidgetWrapper)void becomes (ToolbarWidgetWrapper$1,
     * ToolbarWidgetWrapper)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ToolbarWidgetWrapper$1.class, "$$robo$$com_android_internal_widget_ToolbarWidgetWrapper_1$__constructor__", constructorImplType(), ToolbarWidgetWrapper$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, ToolbarWidgetWrapper.class);
    }

    /**
     * Same pattern as constructorSite, with slot 3 for the site and slot 4 for its handle.
     */
    private static void onClickSite(ToolbarWidgetWrapper$1 self, View view) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, view);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onClickType() {
        return MethodType.methodType(Void.TYPE, ToolbarWidgetWrapper$1.class, View.class);
    }

    private static MethodHandle onClickHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ToolbarWidgetWrapper$1.class, "$$robo$$com_android_internal_widget_ToolbarWidgetWrapper_1$onClick", onClickImplType(), ToolbarWidgetWrapper$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onClickImplType() {
        return MethodType.methodType(Void.TYPE, View.class);
    }

    /**
     * Links through bootstrapInit, whose type takes no handle or int, using slots 5 and 6; the
     * Object the target returns becomes __robo_data__.
     */
    private static Object initSite(ToolbarWidgetWrapper$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, ToolbarWidgetWrapper$1.class);
    }

    // Caches each linked call site or handle (or its linkage failure) in a fixed slot.
    private static final class Linkage {
        /**
         * One slot per cached item, indices 0 to 6; a new site or handle needs a larger size and a
         * fresh index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored
         * entry wins and every caller gets that one back, even if its own value differed.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linked = new Linkage(value, error);
            cells.compareAndSet(index, null, linked);
            return cells.get(index);
        }

        /**
         * Returns the value or rethrows the stored error; the same error object is thrown on every
         * call.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError == null) {
                return this.value;
            }
            throw linkageError;
        }

        /**
         * args follow the bootstrap order lookup, name, type, extras, so args[2] is the expected
         * site type. Errors pass through and any other throwable becomes a BootstrapMethodError.
         */
        static Object link(MethodHandle boot, Object... args) {
            try {
                Object value = boot.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) value).getTarget().type().equals(args[2])) {
                    return value;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause. A cause that is already a LinkageError is
         * returned as is, and any other exception becomes an IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The cast is unchecked and erased, so e leaves exactly as given, checked or not.
            throw (T) e;
        }
    }
}
